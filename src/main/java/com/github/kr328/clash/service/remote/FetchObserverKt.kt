/*
 * Returns the receiver if it already has the target type, and otherwise wraps it in
 * FetchObserverProxy or FetchObserverStub.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asFetchObserver(c: KClass<FetchObserver>): FetchObserver {
    return this as? FetchObserver ?: FetchObserverProxy(this)
}

fun FetchObserver.asBinder(): IBinder {
    return this as? IBinder ?: FetchObserverStub(this)
}
