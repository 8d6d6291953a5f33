/*
 * Defines the contract that both ends of the VPN binder share: the transaction codes, the
 * descriptor token and the action entry point. Implementations supply action, and
 * getValueFromAction wraps it in a typed cast. Client code uses transact to write the token and
 * its arguments, send the call and decode the reply.
 */
package com.valtavo.base

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

interface VPNServiceInterface : IInterface {
    /**
     * code is mutable enum state shared across the process, so setCode changes which ints
     * onTransact and fromCode match.
     */
    enum class TransactionCode(private var code: Int) {
        GetState(1),
        ChangeModel(2),
        GetModel(3),
        RegisterCallback(4),
        UnregisterCallback(5),
        Start(6),
        Stop(7),
        Init(8),
        // Same value as IBinder.INTERFACE_TRANSACTION
        INTERFACE_TRANSACTION(1598968902),
        VPNInfo(9);

        companion object {
            fun fromCode(code: Int): TransactionCode {
                // single throws when no entry has this code, or when setCode has given two entries
                // the same one.
                return TransactionCode.values().filter { it.code == code }.single()
            }
        }

        fun setCode(value: Int){
            code = value
        }

        fun getCode(): Int{
            return code
        }
    }

    companion object HandlerPackage {
        /**
         * Mutable, and getDescriptor reads it, so changing it changes the token both sides use.
         */
        var packageName = "com.valtavo.base.handler"
    }

    fun getDescriptor(): String

    @Throws(RemoteException::class)
    fun action(code: TransactionCode, value: Any? = null): Any?

    @Throws(RemoteException::class)
    fun <T> transact(
        binder: IBinder,
        code: TransactionCode,
        dataWrite: (data: Parcel) -> Int,
        replayCallback: (replay: Parcel) -> T
    ) : T {
        val data: Parcel = Parcel.obtain()
        val reply: Parcel = Parcel.obtain()
        try {
            // The token must come first, because the server's enforceInterface reads it before any
            // arguments.
            data.writeInterfaceToken(getDescriptor())

            dataWrite(data)

            binder.transact(code.getCode(), data, reply, 0)
            // Rethrows any exception the server recorded in the reply before the reply data is
            // read.
            reply.readException()

            return replayCallback(reply)

        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    fun <T> getValueFromAction(code: TransactionCode, value: Any? = null): T? {
        // The cast is unchecked, so a wrong T surfaces later as a ClassCastException where the
        // value is used.
        return action(code, value) as T?
    }

    fun setDescriptor(v: String)

}
