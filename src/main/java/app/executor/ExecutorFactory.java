/*
 * Builds Executor2 instances from replaceable static factories. When no factory has been set,
 * createDispatcher uses a BackgroundExecutor factory and createBackgroundDispatcher uses a
 * MainThreadExecutor factory. Any exception thrown by a factory's call is rethrown wrapped in a
 * RuntimeException. The setters only affect executors created after they run.
 */
package app.executor;

import androidx.annotation.NonNull;

import executor.BackgroundExecutor;
import executor.Executor2;
import executor.MainThreadExecutor;

import java.util.concurrent.Callable;

public class ExecutorFactory {

    /**
     * volatile makes a factory set on one thread visible to creators on another, and each create
     * method reads the field once into a local.
     */
    private static volatile Callable<Executor2> dispatcherFactory = null;
    private static volatile Callable<Executor2.HandlerExecutor> backgroundFactory = null;

    public static Executor2 createDispatcher() {
        Callable<Executor2> factory = dispatcherFactory;
        if (factory == null) {
            factory = new BackgroundExecutor.BackgroundExecutorFactory();
        }

        try {
            return factory.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Executor2.HandlerExecutor createBackgroundDispatcher() {
        Callable<Executor2.HandlerExecutor> factory = backgroundFactory;
        if (factory == null) {
            factory = new MainThreadExecutor.MainThreadExecutorFactory();
        }

        try {
            return factory.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setDispatcherFactory(@NonNull Callable<Executor2> dispatcherFactory) {
        ExecutorFactory.dispatcherFactory = dispatcherFactory;
    }

    public static void setBackgroundFactory(Callable<Executor2.HandlerExecutor> backgroundFactory) {
        ExecutorFactory.backgroundFactory = backgroundFactory;
    }
}
