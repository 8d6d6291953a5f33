/*
 * Drives a once-per-second countdown that keeps asking a reward loader to show an ad until it
 * shows, the request is marked as resulted, the host is destroyed or the count runs out. Only one
 * countdown is pending at a time: each `scheduleLoad` swaps in a new task and closes the previous
 * one and removes its callbacks. The shared show permission lives in each task's `tryClaim` flag,
 * so only the first show attempt of a task gets true. Results are written back through the host's
 * bundle, extra and ad-value setters.
 */
package com.melnovio.common.ad;

import androidx.lifecycle.Lifecycle;

import com.tordevio.core.log.LogUtils;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdLoadScheduler {
    /**
     * Holds the most recent countdown; `getAndSet` lets a new request atomically take over from an
     * older one.
     */
    private final AtomicReference<CountdownTask> pending = new AtomicReference<>(null);

    /**
     * With a loader that is ready and idle, this tries to show at once, and the task's one claim
     * is spent here. Otherwise it posts the countdown, and an idle, unready loader gets `showAd()`
     * called first.
     */
    protected void scheduleLoad(AdHost host,
                                String key, RewardAdController loader, AdRequest2 requestInfo, int delay, Object adBean) {
        CountdownTask next = new CountdownTask(host, loader, key, adBean, requestInfo, delay);
        CountdownTask prev = pending.getAndSet(next);
        if (prev != null) {
            // The previous task is closed before its callbacks are removed, so a tick that is
            // already running exits at its `closed` check.
            prev.close();
            host.getHost().removeCallbacks(prev);
        }
        if (!loader.isReady()) {
            if (!loader.isLoading()) {
                loader.showAd();
            }
            next.schedule();
        } else if (!loader.isLoading()) {
            if (loader.showWithLifecycle(host.getLifecycle(), requestInfo, next.tryClaim(), true)) {
                host.putBundleValue(key, adBean);
            }
        } else {
            next.schedule();
        }
    }
    /**
     * Counts down `remainingCount` ticks one second apart; it is both the Runnable posted to the
     * host handler and the token that marks the task closed.
     */
    private static class CountdownTask implements Runnable, Closeable {
        private int remainingCount;
        private final AtomicBoolean active = new AtomicBoolean(true);
        private volatile boolean closed = false;
        private final String adKey;
        private final Object payload;
        private final AdRequest2 request;
        private final RewardAdController loader;
        private final AdHost host;

        public CountdownTask(
                AdHost host,
                RewardAdController loader,
                String adKey, Object payload,
                AdRequest2 request, int delay) {
            this.host = host;
            this.loader = loader;
            this.adKey = adKey;
            this.payload = payload;
            this.request = request;
            this.remainingCount = delay;
        }

        @Override
        public void close() {
            synchronized (this) {
                closed = true;
            }
        }

        /**
         * Stores the payload under the key before the first tick is posted, so the host has it
         * while the countdown runs.
         */
        public void schedule() {
            host.putExtra(adKey, payload);
            host.getHost().postDelayed(this, 1000);
        }

        /**
         * Example with delay 3: the ticks leave 2, 1 and then 0 remaining. Only the third tick
         * passes true as the last argument to `showWithLifecycle`, and if that fails it closes and
         * calls `putAdValue`. With delay 0 the first tick leaves -1, so the last-attempt flag is
         * false and the task closes after that one attempt.
         */
        @Override
        public void run() {
            // `closed` is checked under the same lock that `close()` takes, so a tick cannot slip
            // past a concurrent close.
            synchronized (this) {
                if (closed) return;
            }
            remainingCount--;
            LogUtils.i("mCountNum = " + remainingCount);
            // Once the lifecycle is destroyed, or once the request already has a result, the task
            // stops without trying to show.
            if (host.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                if (!request.isResult()) {
                    if (!loader.showWithLifecycle(host.getLifecycle(), request, tryClaim(), remainingCount == 0)) {
                        // A retry also depends on `AdManager` still allowing ad loads, so
                        // switching ads off ends the countdown early.
                        if (remainingCount > 0 && AdManager.getInstance().shouldLoadAds()) {
                            // Post delayed task again
                            host.getHost().postDelayed(this, 1000);
                        } else {
                            // Close the task if we don't need to continue
                            close();
                            host.putAdValue(request, adKey, payload);
                        }
                    } else {
                        LogUtils.i("show Ad stop loading");
                        host.putBundleValue(adKey, payload);
                    }
                } else {
                    close();
                    host.getHost().removeCallbacks(this);
                }
            } else {
                close();
                host.getHost().removeCallbacks(this);
            }
        }

        /**
         * Only the first caller gets true; every later call gets false, because the flag goes from
         * true to false exactly once.
         */
        public boolean tryClaim() {
            return active.compareAndSet(true, false);
        }
    }
}
