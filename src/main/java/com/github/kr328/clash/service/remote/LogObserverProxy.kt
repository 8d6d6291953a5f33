/*
 * Forwards each log message over a binder by writing the token and the message's parcel form, then
 * waiting on the reply to surface remote exceptions.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.model.LogMessage

class LogObserverProxy(val remote: IBinder) : ILogObserver {
    override fun sendLog(log: LogMessage) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(LogObserverStub.DESCRIPTOR)
            log.writeToParcel(data, 0)
            remote.transact(LogObserverStub.TRANSACTION_newItem, data, reply, 0)
            reply.readException()
        } finally {
            // Freed in finally, so a failing transact still returns both parcels to the pool.
            data.recycle()
            reply.recycle()
        }
    }
}
