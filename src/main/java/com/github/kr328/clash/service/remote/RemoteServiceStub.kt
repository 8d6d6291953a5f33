/*
 * The server side delegates the interface to an implementation and answers its one known code with
 * the manager's binder. Any other code goes to the base binder.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

open class RemoteServiceStub(impl: IRemoteService) : Binder(), IRemoteService by impl {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == TRANSACTION_clash) {
            // With no reply parcel, the manager cannot be returned, so the call is reported as
            // unhandled.
            reply ?: return false

            data.enforceInterface(DESCRIPTOR)

            val manager = getService()
            // This order matches the proxy, which calls readException before readStrongBinder.
            reply.writeNoException()
            reply.writeStrongBinder(manager.asBinder())

            return true
        }

        return super.onTransact(code, data, reply, flags)
    }

    override fun getInterfaceDescriptor(): String? = DESCRIPTOR

    companion object {
        @JvmStatic
        val DESCRIPTOR = "com.github.kr328.clash.service.remote.IRemoteService"

        @JvmStatic
        val TRANSACTION_clash = IBinder.FIRST_CALL_TRANSACTION + 0
    }
}
