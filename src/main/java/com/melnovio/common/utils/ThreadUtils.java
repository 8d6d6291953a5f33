/*
 * Provides the app's thread helpers on top of RxJava's io scheduler and a Handler from
 * ExecutorUtils. getExecutor hands out one shared RxExecutor. RxScheduler adapts the io scheduler
 * to the Executor2 interface with cancellable tasks, and registerScheduler installs a factory for
 * it in ExecutorFactory. The post and remove helpers all go through the Handler returned by
 * mainHandler.
 */
package com.melnovio.common.utils;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.tordevio.core.util.excutor.pool.DelayedExecutor;
import com.melnovio.common.overwrite.OverwriteHelper;

import app.executor.ExecutorFactory;
import app.executor.ExecutorUtils;

import executor.Cancellable;
import executor.Executor2;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    /**
     * Handler.removeCallbacks matches by instance, so pass the same Runnable that was given to
     * postToMain or postToMainDelayed. A runnable that is already running is not stopped.
     */
    public static void removeMainCallbacks(Runnable runnable) {
        mainHandler().removeCallbacks(runnable);
    }

    /**
     * The tag is ignored; every caller gets the same RxExecutor instance.
     */
    public static DelayedExecutor getExecutor(String tag){
        return RxExecutor.INSTANCE;
    }

    /**
     * Looks up the Handler of ExecutorUtils.getBackgroundDispatcher() on each call.
     */
    private static Handler mainHandler() {
        return ExecutorUtils.getBackgroundDispatcher().getHandler();
    }

    public static void postToMain(Runnable runnable) {
        mainHandler().post(runnable);
    }

    /**
     * The delay is in milliseconds, as Handler.postDelayed reads it.
     */
    public static void postToMainDelayed(Runnable runnable, long delay) {
        mainHandler().postDelayed(runnable, delay);
    }

    /**
     * Holds no state, so one INSTANCE serves every caller. Each task runs on Schedulers.io(), and
     * only submitDelayed returns a handle to the task.
     */
    private static class RxExecutor implements DelayedExecutor {

        public static final RxExecutor INSTANCE = new RxExecutor();

        @Override
        public void execute(Runnable runnable) {
            Schedulers.io().scheduleDirect(runnable);
        }

        @Override
        public void executeDelayed(Runnable runnable, long delayInMillis) {
            Schedulers.io().scheduleDirect(runnable, delayInMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public Future<?> submitDelayed(Runnable runnable, long delayInMillis) {
            Scheduler scheduler = Schedulers.io();
            // Executors.callable(runnable, true) makes the Single, and so the Future, yield
            // Boolean.TRUE once the runnable has run.
            return Single.fromCallable(Executors.callable(runnable, true))
                    .delay(delayInMillis, TimeUnit.MILLISECONDS, scheduler)
                    .subscribeOn(scheduler)
                    .toFuture();
        }
    }

    /**
     * Maps each Executor2 call onto Schedulers.io().scheduleDirect. post2 and postDelayed3 keep
     * the returned Disposable so the task can be cancelled.
     */
    private static class RxScheduler implements Executor2 {

        @Override
        public void execute2(@NonNull Runnable runnable) {
            Schedulers.io().scheduleDirect(runnable);
        }

        @Override
        public void executeDelayed(@NonNull Runnable runnable, long delayInMillis) {
            Schedulers.io().scheduleDirect(runnable, delayInMillis, TimeUnit.MILLISECONDS);
        }

        @NonNull
        @Override
        public Cancellable post2(@NonNull Runnable runnable) {
            io.reactivex.disposables.Disposable disposable = Schedulers.io().scheduleDirect(runnable);
            return new RxScheduledTask(disposable);
        }

        @NonNull
        @Override
        public Cancellable postDelayed3(@NonNull Runnable runnable, long delayInMillis) {
            io.reactivex.disposables.Disposable disposable = Schedulers.io().scheduleDirect(runnable, delayInMillis, TimeUnit.MILLISECONDS);
            return new RxScheduledTask(disposable);
        }

        /**
         * cancel disposes the scheduled task, and isCancelled reports whether it has been
         * disposed.
         */
        private static class RxScheduledTask implements Cancellable {
            private final io.reactivex.disposables.Disposable disposable;

            private RxScheduledTask(io.reactivex.disposables.Disposable disposable) {
                this.disposable = disposable;
            }

            @Override
            public void cancel() {
                disposable.dispose();
            }

            @Override
            public boolean isCancelled() {
                return disposable.isDisposed();
            }
        }

        /**
         * Each call builds a new RxScheduler. These hold no state of their own, so they all share
         * the io scheduler.
         */
        public static class RxSchedulerFactory implements Callable<Executor2> {
            @Override
            public Executor2 call() throws Exception {
                return new RxScheduler();
            }
        }
    }

    // 注册executor
    public static void registerScheduler(){
        // Each call passes a new factory instance.
        ExecutorFactory.setDispatcherFactory(new RxScheduler.RxSchedulerFactory());
    }


    /**
     * Only delegates to OverwriteHelper.init().
     */
    public static void initOverwrite() {
        OverwriteHelper.init();
    }
}
