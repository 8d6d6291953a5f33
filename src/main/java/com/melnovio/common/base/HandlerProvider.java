package com.melnovio.common.base;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * A screen that lends its lifecycle to the ad code.
 */
public interface HandlerProvider {
    Lifecycle getLifecycle();

    LifecycleOwner getOwner();
}
