/*
 * Receives newItem transactions on a Binder, verifies the ILogObserver token, decodes a LogMessage
 * and passes it to impl. Other codes go to Binder's default handling.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.Parcel
import android.os.RemoteException
import com.github.kr328.clash.core.model.LogMessage

open class LogObserverStub(private val impl: LogObserver)
    : Binder(), LogObserver {
    companion object {
        @JvmStatic
        val DESCRIPTOR = "com.github.kr328.clash.service.remote.ILogObserver"

        @JvmStatic
        val TRANSACTION_newItem = 1
    }

    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_newItem -> {
                // Requires a reply parcel, so one-way calls return false without delivering the
                // message.
                if (reply == null) {
                    return false
                }
                data.enforceInterface(DESCRIPTOR)

                val log = LogMessage.CREATOR.createFromParcel(data)

                newItem(log)

                // Marks success in the reply so the caller's readException finds no error.
                reply.writeNoException()

                return true
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    override fun newItem(log: LogMessage) {
        impl.newItem(log)
    }
}
