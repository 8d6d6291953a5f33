package com.melnovio.common.base;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * A screen that lends its lifecycle and its main-thread handler to the ad code.
 */
public interface HandlerProvider {
    Lifecycle getLifecycle();

    LifecycleOwner getOwner();

    boolean postDelayed(Runnable task, long delayMillis);

    void removeCallbacks(Runnable task);
}
