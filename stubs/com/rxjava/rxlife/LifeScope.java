// Stand-in for RxLife's lifecycle scope (RxLife is not served): disposes a subscription on ON_DESTROY.
package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.disposables.Disposable;

final class LifeScope {

    private LifeScope() {
    }

    /** Binds d to owner: disposed at once if owner is destroyed, else at its ON_DESTROY. */
    static Disposable bind(LifecycleOwner owner, Disposable d) {
        Runnable attach = () -> {
            Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                d.dispose();
                return;
            }
            lifecycle.addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.getLifecycle().removeObserver(this);
                        d.dispose();
                    }
                }
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) attach.run();
        else new Handler(Looper.getMainLooper()).post(attach);
        return d;
    }
}
