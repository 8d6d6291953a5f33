/*
 * Runs tasks on the Android main thread by posting them to one Handler built on the main Looper.
 * It uses the same split as BackgroundExecutor between posts that return a CancellableTask and
 * plain posts.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

/**
 * Executor that executes tasks on the main thread.
 */
public class MainThreadExecutor implements Executor2.HandlerExecutor {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @NonNull
    @Override
    public Cancellable post2(final @NonNull Runnable command){
        CancellableTask cancellableTask = new CancellableTask(command);
        // Cancel does not remove the task from the Handler queue; the task stays queued and
        // returns at once when it runs.
        mainHandler.post(cancellableTask);
        return cancellableTask;
    }

    @NonNull
    @Override
    public Cancellable postDelayed3(@NonNull Runnable command, long delay) {
        CancellableTask cancellableTask = new CancellableTask(command);
        mainHandler.postDelayed(cancellableTask, delay);

        return cancellableTask;

    }

    @Override
    public void execute2(@NonNull Runnable command) {
        // No handle is returned, so the only way to drop this post is
        // getHandler().removeCallbacks(command).
        mainHandler.post(command);
    }

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public void executeDelayed(@NonNull Runnable runnable, long delayInMs) {
        mainHandler.postDelayed(runnable, delayInMs);
    }

    public static final class MainThreadExecutorFactory implements Callable<Executor2.HandlerExecutor> {
        @Override
        public Executor2.HandlerExecutor call() throws Exception {
            return new MainThreadExecutor();
        }
    }


}
