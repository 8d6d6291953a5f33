/*
 * Converts a binder to a callback and back, wrapping in a proxy or stub only when needed.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asCallback(c: KClass<ClashManager.Callback>): ClashManager.Callback {
    return this as? ClashManager.Callback ?: CallbackProxy(this)
}

fun ClashManager.Callback.asBinder(): IBinder {
    return this as? IBinder ?: CallbackStub(this)
}
