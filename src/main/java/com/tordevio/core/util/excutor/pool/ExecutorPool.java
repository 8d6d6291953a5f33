/*
 * Provides two kinds of thread pools: one shared ThreadPoolExecutor sized from the processor
 * count, and named scheduled pools exposed as DelayedExecutor. The shared pool is built on the
 * first call to getDefaultExecutor and reused afterwards. The scheduled pools check each finished
 * task and log any exception it threw.
 */
package com.tordevio.core.util.excutor.pool;

import com.tordevio.core.log.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorPool {

    private static final int CPU_COUNT =
            Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the shared pool keeps 5 core threads and may grow to 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Threads above the core count are stopped after being idle this many seconds.
     */
    private static final int KEEP_ALIVE_SECONDS = 10;

    private static Executor defaultExecutor;

    /**
     * Synchronized so two threads calling at once cannot each create a pool.
     */
    public static synchronized Executor getDefaultExecutor() {
        if (defaultExecutor == null) {


            // The queue holds at most 128 tasks. ThreadPoolExecutor only starts threads beyond the
            // core count once this queue is full.
            BlockingQueue<Runnable> workQueue =
                    new LinkedBlockingQueue<Runnable>(128);

            // We need a ThreadFactory to give our threads useful names
            ThreadFactory threadFactory = new ThreadFactory() {

                // This counter belongs to the one factory built here, so threads are named
                // "PingTask #1", "PingTask #2" and so on.
                private final AtomicInteger pingCount =
                        new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable task) {
                    return new Thread(task,
                            "PingTask #" + pingCount.getAndIncrement());
                }

            };

            // When the queue is full and all maximum threads are busy, DiscardOldestPolicy drops
            // the oldest queued task instead of rejecting the new one.
            defaultExecutor =
                    new ThreadPoolExecutor(
                            CORE_POOL_SIZE,
                            MAXIMUM_POOL_SIZE,
                            KEEP_ALIVE_SECONDS,
                            TimeUnit.SECONDS,
                            workQueue,
                            threadFactory,
                            new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        return defaultExecutor;
    }

    public static DelayedExecutor newScheduledExecutor(String name, int poolSize) {

        final Executor executor = new ScheduledExecutorWrapper(
                new ScheduledThreadPoolExecutor(poolSize, new NamedThreadFactory(name)) {

                    @Override
                    protected void afterExecute(final Runnable r, final Throwable t) {
                        super.afterExecute(r, t);
                        Throwable throwable = t;
                        // Tasks passed to schedule are wrapped in futures that catch their
                        // exceptions, so t arrives null. Calling get on the finished future
                        // rethrows the cause as an ExecutionException.
                        if (throwable == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
                            try {
                                ((Future<?>) r).get();
                            } catch (ExecutionException e) {
                                throwable = e.getCause();
                            } catch (CancellationException ignored) {
                                // cancelled tasks are not errors
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag that get cleared, so the worker
                                // thread can still see it.
                                Thread.currentThread().interrupt();
                            }
                        }
                        if (throwable != null) {
                            LogUtils.e("Executor Throwable = >" + throwable);
                        }
                    }

                }
        );
        // The cast holds because ScheduledExecutorWrapper implements DelayedExecutor.
        return (DelayedExecutor) executor;
    }


    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * This counter is static, so it is shared by every factory. Two pools named "io" get the
         * prefixes "io1-thread-" and "io2-thread-".
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final String namePrefix;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        NamedThreadFactory(final String name) {
            this.namePrefix = name + POOL_NUMBER.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r, this.namePrefix + this.threadNumber.getAndIncrement());
        }
    }


}
