/*
 * Converts a binder to a log observer and back, wrapping only when the object lacks the target
 * type.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asLogObserver(c: KClass<ILogObserver>): ILogObserver {
    return this as? ILogObserver ?: LogObserverProxy(this)
}

fun ILogObserver.asBinder(): IBinder {
    return this as? IBinder ?: LogObserverStub(this)
}
