/*
 * Holds one eagerly created single-thread ExecutorService shared across the process, so tasks
 * submitted to it run one at a time in submission order.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局单线程
 */

public class SingleThreadHolder {

    private static SingleThreadHolder instance = new SingleThreadHolder();

    private ExecutorService executor;

    private SingleThreadHolder() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static SingleThreadHolder getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
