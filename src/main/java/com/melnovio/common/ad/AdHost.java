/*
 * Defines what an ad needs from the screen that shows it: a HandlerProvider, a lifecycle and its
 * owner, a request type, and setters that attach keyed values to bundles, extras or a request.
 */
package com.melnovio.common.ad;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.melnovio.common.base.HandlerProvider;

public interface AdHost {
    HandlerProvider getHost();

    Lifecycle getLifecycle();

    LifecycleOwner getOwner();

    void putBundleValue(String str, Object obj);

    void putExtra(String str, Object obj);

    int getRequestType();

    void putAdValue(AdRequest2 adRequest2, String str, Object obj);
}
