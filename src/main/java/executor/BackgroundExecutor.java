package executor;

import app.executor.ExecutorCenter;

import androidx.annotation.n0_2;

import java.util.concurrent.Callable;

/**
 * Executor that hands tasks to the shared {@link ExecutorCenter}.
 */
public class BackgroundExecutor implements Executor2 {
    /**
     * All instances hand work to whatever ExecutorCenter.getInstance returns.
     */
    private final ExecutorCenter delegate = ExecutorCenter.getInstance();

    @n0_2
    @Override
    public Cancellable post2(@n0_2 Runnable command) {
        // cancel only prevents the run if it happens before the task starts. Once run has begun,
        // cancel has no effect.
        CancellableTask cancellableTask = new CancellableTask(command);
        delegate.executeRunnable(cancellableTask);
        return cancellableTask;
    }

    @n0_2
    @Override
    public Cancellable postDelayed3(@n0_2 Runnable command, long delay) {
        CancellableTask cancellableTask = new CancellableTask(command);
        delegate.executeDelayed(cancellableTask, delay);
        return cancellableTask;
    }

    @Override
    public void execute2(@n0_2 Runnable command) {
        delegate.executeRunnable(command);
    }

    @Override
    public void executeDelayed(@n0_2 Runnable runnable, long delayInMs) {
       delegate.executeDelayed(runnable, delayInMs);
    }

    /**
     * Each call builds a new executor, and all of them hand work to the delegate from getInstance.
     */
    public static final class BackgroundExecutorFactory implements Callable<Executor2> {
        @Override
        public Executor2 call() throws Exception {
            return new BackgroundExecutor();
        }
    }
}
