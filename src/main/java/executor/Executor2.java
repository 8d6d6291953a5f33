package executor;

import android.os.Handler;

import androidx.annotation.n0_2;

/**
 * Runs tasks right away or after a delay.
 */
public interface Executor2 {

    /**
     * The returned handle cancels the task if it has not started yet.
     */
    @n0_2
    Cancellable post2(final @n0_2 Runnable command);

    /**
     * delay is in milliseconds in both implementations.
     */
    @n0_2
    Cancellable postDelayed3(@n0_2 Runnable command, long delay);
    /**
     * Fire-and-forget variant that returns no cancel handle.
     */
    void execute2(final @n0_2 Runnable command);

    void executeDelayed(@n0_2 Runnable runnable, long delayInMs);
    interface HandlerExecutor extends Executor2 {
        Handler getHandler();
    }
}
