/*
 * Sends a nullable string across a binder in one blocking call: the interface token, a presence
 * flag and the string are marshalled, then any remote exception is rethrown.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel

class CallbackProxy(val remote: IBinder) : ClashManager.Callback {
    override fun call(value: String?) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(CallbackStub.DESCRIPTOR)
            // A leading flag tells the receiver whether a string follows
            if (value != null) {
                data.writeInt(1)
                data.writeString(value)
            } else {
                data.writeInt(0)
            }
            remote.transact(CallbackStub.TRANSACTION_CODE, data, reply, 0)

            reply.readException()
        } finally {
            // Pooled parcels are returned even when the transaction throws.
            data.recycle()
            reply.recycle()
        }
    }
}
