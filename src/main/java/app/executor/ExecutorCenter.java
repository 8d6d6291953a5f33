/*
 * Provides a lazily created singleton that sends runnables to one shared scheduled pool sized at
 * the processor count plus one. NamedRunnable tasks are wrapped by wrapTask, so they run through
 * runTimed, which warns when a non-cancelable task takes more than two or ten seconds. Plain
 * Runnables go to the pool unwrapped. Every submit method first drops null input with a warning.
 * Only the private constructor assigns the pool, so getInstance must run before any instance
 * method uses it.
 */
package app.executor;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.excutor.pool.DelayedExecutor;
import com.tordevio.core.util.excutor.pool.ExecutorPool;
import com.tordevio.core.util.excutor.pool.NamedRunnable;

import java.util.concurrent.Future;

public class ExecutorCenter {

    private static DelayedExecutor pool;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ExecutorCenter instance = null;

    private final static String TAG = "ExecutorCenter";

    // 并行数量
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    // 耗时警告
    private static final int slowTaskMillis = 2000;
    private static final int severeTaskMillis = 10000;

    private ExecutorCenter() {
        LogUtils.i(TAG, "CPU_COUNT = " + (CPU_COUNT + 1));
        pool = ExecutorPool.newScheduledExecutor("self-executor", CPU_COUNT + 1);
    }

    /**
     * 线程的真正执行入口
     */
    private static void runTimed(NamedRunnable task) {
        long currentTimeMillis = System.currentTimeMillis();
        task.run();

        // Only non-cancelable tasks are timed, and the elapsed time covers the whole run call.
        if (!task.isCancelable()) {
            long executeTime = System.currentTimeMillis() - currentTimeMillis;

            // The severe threshold is checked first, so a 12000 ms task logs once at the severe
            // level and does not also match the slow branch.
            if (executeTime > severeTaskMillis) {
                LogUtils.w("ExecutorCenter", "[ExecutorCenter] 耗时：run = %s, useTime = %d",
                        task.getName(), executeTime);
            }else if (executeTime > slowTaskMillis) {
                LogUtils.w("ExecutorCenter", "耗时：run = %s, useTime = %d", task.getName(), executeTime);
            }
        }
    }

    private boolean rejectNull(Runnable runnable) {
        if (runnable == null) {
            LogUtils.w(TAG, "runnable null!!!!");
            return true;
        }

        return false;
    }

    public static ExecutorCenter getInstance() {
        if (instance == null) {
            synchronized (ExecutorCenter.class) {
                if (instance == null) {
                    instance = new ExecutorCenter();
                }
            }
        }

        return instance;
    }

    /**
     * The name argument is ignored, and every caller gets the same shared pool.
     */
    public DelayedExecutor getExecutor(String name) {
        return pool;
    }

    public void executeDelayed(final Runnable runnable, long delayTime) {
        if (rejectNull(runnable)) {
            return;
        }

        pool.executeDelayed(runnable, delayTime);
    }

    public Future submitDelayed(NamedRunnable task, long delayTime) {
        if (rejectNull(task)) {
            // Null input yields null instead of a Future.
            return null;
        }

        return pool.submitDelayed(wrapTask(task), delayTime);
    }

    public void executeTask(NamedRunnable runnable) {
        if (rejectNull(runnable)) {
            return;
        }

        pool.execute(wrapTask(runnable));
    }

    public void executeRunnable(Runnable runnable) {
        if (rejectNull(runnable)) {
            return;
        }

        pool.execute(runnable);
    }

    public void executeTaskDelayed(NamedRunnable runnable, long delay) {
        if (rejectNull(runnable)) {
            return;
        }

        pool.executeDelayed(wrapTask(runnable), delay);
    }

    public static Runnable wrapTask(final NamedRunnable runnable) {
        return () -> runTimed(runnable);
    }
}
