/*
 * The client side of the remote service makes one transaction to fetch the manager's binder, then
 * converts that binder into a manager.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel

class RemoteServiceProxy(val remote: IBinder) : IRemoteService {
    override fun getService(): ClashManager {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken(RemoteServiceStub.DESCRIPTOR)
            remote.transact(RemoteServiceStub.TRANSACTION_clash, data, reply, 0)

            reply.readException()

            // A null binder in the reply throws NullPointerException rather than returning null.
            return reply.readStrongBinder()!!
                .asClashManager(ClashManager::class)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
