/*
 * Receives updateStatus transactions on a Binder, checks the interface token, rebuilds the
 * FetchStatus from the parcel and forwards it to impl. FetchObserverProxy writes the matching
 * token and code.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.Parcel
import android.os.RemoteException
import com.github.kr328.clash.core.model.FetchStatus

open class FetchObserverStub(
        private val impl: FetchObserver
) : Binder(), FetchObserver {
    companion object {
        @JvmStatic
        val DESCRIPTOR = "com.github.kr328.clash.service.remote.IFetchObserver"

        @JvmStatic
        val TRANSACTION_updateStatus = 1
    }

    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        return when (code) {
            TRANSACTION_updateStatus -> {
                // A null reply means a one-way call, so the transaction is reported as unhandled
                // instead of processed.
                if (reply == null) {
                    return false
                }

                // Throws SecurityException when the caller's token differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR)

                val status: FetchStatus = (FetchStatus.CREATOR::createFromParcel)(data)

                updateStatus(status)

                reply.writeNoException()

                true
            }
            else -> super.onTransact(code, data, reply, flags)
        }
    }

    @Throws(RemoteException::class)
    override fun updateStatus(status: FetchStatus) {
        impl.updateStatus(status)
    }
}
