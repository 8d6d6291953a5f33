/*
 * An Executor that can also run a command after a millisecond delay, optionally returning its
 * Future.
 */
package com.tordevio.core.util.excutor.pool;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface DelayedExecutor extends Executor {

    public void executeDelayed(final Runnable command, long delayInMillis);

    public Future submitDelayed(final Runnable command, long delayInMillis);
}
