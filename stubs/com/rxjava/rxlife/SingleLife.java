// Stand-in for RxLife's com.rxjava.rxlife.SingleLife (RxLife is not served).
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

public final class SingleLife<T> {

    private final Single<T> upstream;
    private final LifecycleOwner owner;

    SingleLife(Single<T> upstream, LifecycleOwner owner) {
        this.upstream = upstream;
        this.owner = owner;
    }

    public Disposable subscribe() {
        return subscribe(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING);
    }

    public Disposable subscribe(Consumer<? super T> onSuccess) {
        return subscribe(onSuccess, Functions.ON_ERROR_MISSING);
    }

    /**
     * Both subscribe forms bind the owner only after upstream.subscribe returns, so a synchronous
     * Single delivers before any dispose; RxLife binds in onSubscribe.
     */
    public Disposable subscribe(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return LifeScope.bind(owner, upstream.subscribe(onSuccess, onError));
    }

    public Disposable subscribe(BiConsumer<? super T, ? super Throwable> onCallback) {
        return LifeScope.bind(owner, upstream.subscribe(onCallback));
    }
}
