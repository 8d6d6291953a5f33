/*
 * Converts a binder to a remote service and back, wrapping only when the object lacks the
 * requested type.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asRemoteService(c: KClass<IRemoteService>): IRemoteService {
    return this as? IRemoteService ?: RemoteServiceProxy(this)
}

fun IRemoteService.asBinder(): IBinder {
    return this as? IBinder ?: RemoteServiceStub(this)
}
