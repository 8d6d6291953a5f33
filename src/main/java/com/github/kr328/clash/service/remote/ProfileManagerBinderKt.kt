/*
 * Converts a binder to a profile manager and back: a binder gets a proxy, and a local manager gets
 * a delegate binder.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asProfileManager(c: KClass<IProfileManager>): IProfileManager {
    return this as? IProfileManager ?: IProfileManagerProxy(this)
}

fun IProfileManager.asBinder(): IBinder {
    return this as? IBinder ?: IProfileManagerDelegate(this)
}
