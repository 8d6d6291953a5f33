/*
 * Static helpers that reach an AdHost's lifecycle and lifecycle owner through its HandlerProvider,
 * not through the host's own getters; a null provider throws a NullPointerException.
 */
package com.melnovio.common.ad;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.melnovio.common.base.HandlerProvider;

public final class LifecycleUtils {

    public static Lifecycle getLifecycle2(AdHost adHost) {
        HandlerProvider host = adHost.getHost();

        return host.getLifecycle();
    }

    public static LifecycleOwner getStoreOwner(AdHost adHost) {
        HandlerProvider host = adHost.getHost();

        return host.getOwner();
    }
}
