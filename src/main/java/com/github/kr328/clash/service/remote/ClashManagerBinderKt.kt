/*
 * Each function returns its receiver if it already has the target type, and otherwise wraps it in
 * the proxy or delegate.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asClashManager(c: KClass<ClashManager>): ClashManager {
    return this as? ClashManager ?: IClashManagerProxy(this)
}

fun ClashManager.asBinder(): IBinder {
    return this as? IBinder ?: IClashManagerDelegate(this)
}
