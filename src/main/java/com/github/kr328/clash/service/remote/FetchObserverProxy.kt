/*
 * Sends updateStatus across a binder as a synchronous transaction that FetchObserverStub decodes.
 * It uses that stub's descriptor and transaction code so both sides agree.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.github.kr328.clash.core.model.FetchStatus

class FetchObserverProxy(val remote: IBinder) : FetchObserver {
    @Throws(RemoteException::class)
    override fun updateStatus(status: FetchStatus) {
        val parcel = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            parcel.writeInterfaceToken(FetchObserverStub.DESCRIPTOR);
            status.writeToParcel(parcel, 0);

            remote.transact(FetchObserverStub.TRANSACTION_updateStatus, parcel, reply, 0)
            // Rethrows any exception the remote side wrote; the finally block recycles both
            // parcels either way.
            reply.readException()
        }
        finally {
            parcel.recycle()
            reply.recycle()
        }
    }
}
