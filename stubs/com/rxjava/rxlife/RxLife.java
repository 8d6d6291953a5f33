// Stand-in for RxLife (com.rxjava.rxlife, not served): RxLife.as(owner) ends a subscription when
// the owner's lifecycle reaches ON_DESTROY; asOnMain also delivers on the main thread.
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

public final class RxLife {

    private RxLife() {
    }

    public static <T> RxConverter<T> as(LifecycleOwner owner) {
        return new RxConverter<>(owner, false);
    }

    public static <T> RxConverter<T> asOnMain(LifecycleOwner owner) {
        return new RxConverter<>(owner, true);
    }
}
