/*
 * Adapts a ScheduledExecutorService to DelayedExecutor. Immediate runs are passed to execute, and
 * delayed runs are passed to schedule using milliseconds.
 */
package com.tordevio.core.util.excutor.pool;

import androidx.annotation.NonNull;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutorWrapper implements DelayedExecutor {

    private ScheduledExecutorService scheduledExecutor;

    public ScheduledExecutorWrapper(final ScheduledExecutorService scheduledExecutor) {
        // Rejecting null here means later calls do not fail on a missing service, because the
        // field is only assigned in this constructor.
        if (scheduledExecutor == null) {
            throw new NullPointerException("ScheduledThreadPoolExecutor may not be null");
        }
        this.scheduledExecutor = scheduledExecutor;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        this.scheduledExecutor.execute(runnable);
    }

    @Override
    public void executeDelayed(Runnable runnable, long delayInMillis) {
        // The returned future is dropped, so the caller cannot cancel the task or see its result.
        // submitDelayed returns that future instead.
        this.scheduledExecutor.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public Future submitDelayed(Runnable runnable, long delayInMillis) {
        // The returned future can cancel the pending run before the delay ends.
        return this.scheduledExecutor.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS);
    }
}
