/*
 * Static helpers that hand runnables to two executors built once, at class load, through
 * ExecutorFactory: backgroundDispatcher, which by default is a main-thread executor, and
 * dispatcher, which by default is a background one. Every method returns silently on null input.
 * NamedRunnable variants are wrapped with ExecutorCenter.wrapTask for slow-task logging, but they
 * run on this dispatcher and not on ExecutorCenter's pool.
 */
package app.executor;

import android.os.Looper;

import com.tordevio.core.util.excutor.pool.NamedRunnable;

import executor.Executor2;

public class ExecutorUtils {
    /**
     * Custom factories take effect here only if they are set before this class is first loaded.
     */
    private final static Executor2.HandlerExecutor backgroundDispatcher = ExecutorFactory.createBackgroundDispatcher();
    private final static Executor2 dispatcher = ExecutorFactory.createDispatcher();

    public static void runOnMainThread(final Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // On the main looper's thread, the runnable runs at once instead of being queued.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            backgroundDispatcher.execute2(runnable);
        }
    }

    public static void post(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        dispatcher.execute2(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayTime) {
        if (runnable == null) {
            return;
        }

        dispatcher.executeDelayed(runnable, delayTime);
    }

    public static Executor2.HandlerExecutor getBackgroundDispatcher() {
        return backgroundDispatcher;
    }

    public static Executor2 getDispatcher() {
        return dispatcher;
    }

    public static void execute(NamedRunnable runnable) {
        if (runnable == null) {
            return;
        }

        dispatcher.execute2(ExecutorCenter.wrapTask(runnable));
    }

    public static void postTaskDelayed(NamedRunnable runnable, long delayTime) {
        if (runnable == null) {
            return;
        }

        dispatcher.executeDelayed(ExecutorCenter.wrapTask(runnable), delayTime);
    }

    public static void postDelayedBackground(Runnable run, long delayTime) {
        if (run == null) {
            return;
        }

        backgroundDispatcher.executeDelayed(run, delayTime);
    }
}
