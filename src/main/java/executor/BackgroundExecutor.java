/*
 * Runs work on the ExecutorCenter instance obtained at construction. post2 and postDelayed3 wrap
 * each command in a CancellableTask and return it as the handle. execute2 and executeDelayed pass
 * the runnable straight through, with no way to cancel it from here.
 */
package executor;

import app.executor.ExecutorCenter;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

/**
 * Executor that hands tasks to the shared {@link ExecutorCenter}.
 */
public class BackgroundExecutor implements Executor2 {
    private final ExecutorCenter delegate = ExecutorCenter.getInstance();

    @NonNull
    @Override
    public Cancellable post2(@NonNull Runnable command) {
        CancellableTask cancellableTask = new CancellableTask(command);
        // Cancelling the returned handle stops the command only if cancel comes before the task
        // starts, since CancellableTask checks its flag once, at the start of run.
        delegate.executeRunnable(cancellableTask);
        return cancellableTask;
    }

    @NonNull
    @Override
    public Cancellable postDelayed3(@NonNull Runnable command, long delay) {
        CancellableTask cancellableTask = new CancellableTask(command);
        delegate.executeDelayed(cancellableTask, delay);
        return cancellableTask;
    }

    @Override
    public void execute2(@NonNull Runnable command) {
        delegate.executeRunnable(command);
    }

    @Override
    public void executeDelayed(@NonNull Runnable runnable, long delayInMs) {
       delegate.executeDelayed(runnable, delayInMs);
    }

    public static final class BackgroundExecutorFactory implements Callable<Executor2> {
        @Override
        public Executor2 call() throws Exception {
            return new BackgroundExecutor();
        }
    }
}
