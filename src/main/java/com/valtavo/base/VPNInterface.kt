/*
 * Client-side proxy that forwards VPN control requests over an IBinder. `action` dispatches on a
 * transaction code. GetState and VPNInfo return a value read from the reply. Start, Stop,
 * RegisterCallback, UnregisterCallback and Init send one-way parcels carrying a JSON string, a
 * callback binder, a class array or nothing. Every parcel written by the one-way `transact` starts
 * with the interface token from `getDescriptor`.
 */
package com.valtavo.base

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

class VPNInterface(iBinder: IBinder) : VPNServiceInterface{

    private var packageName : String = VPNServiceInterface.Descriptors.descriptor()

    private var descriptor : String = ""

    // Always reports the service descriptor; assigned values are stored but not returned
    override fun getDescriptor() : String = packageName

    override fun setDescriptor(v: String) {
        descriptor = v
    }

    private var remote : IBinder = iBinder


    override fun asBinder(): IBinder { return remote}


    override fun action(code : VPNServiceInterface.TransactionCode, value : Any?): Any? {
        when(code){
            VPNServiceInterface.TransactionCode.GetState ->{
                return try {
                    // A RemoteException here is turned into State.Error, so callers get a state
                    // rather than an exception.
                    transact(remote, code, {0}, { it.readValue(null) })
                }catch (e: RemoteException){
                    e.toString()
                    State.Error
                }

            }
            VPNServiceInterface.TransactionCode.Start ->{
                try {
                    // A non-String value throws ClassCastException, which the empty finally does
                    // not catch.
                    val json = value as String
                    transact(code) { p ->
                        p.writeString(json)
                    }
                }finally {
                }

            }
            VPNServiceInterface.TransactionCode.Stop ->{
            try {
                transact(code) {}
            }finally {
            }

            }
            VPNServiceInterface.TransactionCode.RegisterCallback ->{
            try {
                // The callback's binder is written so the service can call back into this process.
                val cb = value as VPNCallBackInterface
                transact(code) { p ->
                    p.writeStrongBinder(cb.asBinder())
                }
            }catch (e: RemoteException){
                e.toString()
            }
            }
            VPNServiceInterface.TransactionCode.UnregisterCallback ->{
            try {
                transact(code) {}
            }finally {
            }

            }
            VPNServiceInterface.TransactionCode.Init ->{
                try {
                    val mainCls = value as Class<*>
                    // The class is sent wrapped in a one-element array.
                    transact(code) { p -> p.writeArray(arrayOf<Class<*>>(mainCls))}
                }catch (e: RemoteException){
                    e.toString()
                }
            }
            VPNServiceInterface.TransactionCode.VPNInfo ->{
                try {
                    return transact(remote, code, {0}, { it.readValue(null)} )
                }catch (e: RemoteException){
                    e.toString()
                }
            }
           else -> {}
        }
        // Every code except a successful GetState or VPNInfo reaches this line and returns null.
        return null
    }

    // Sends a one-way transaction without reading a reply
    fun <T> transact(code: VPNServiceInterface.TransactionCode, dataWrite: (data: Parcel) -> T)
    {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(getDescriptor())
            dataWrite(data)
            // With FLAG_ONEWAY and a null reply parcel, the call returns without waiting for the
            // service to handle it.
            remote.transact(code.code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            // Recycling in finally returns the parcel to the pool even when the writer lambda
            // throws.
            data.recycle()
        }
    }

    enum class State(var code : Int) {
        Init(0), // during initialization
        Connecting(1), // VPN is connecting
        Connected(2), // VPN is connected
        Stopping(3), // VPN is stopping
        Stopped(4), // VPN is stopped
        Error(5), // VPN is in error state
        Dead(6);
        companion object {
            /**
             * `first()` throws NoSuchElementException for a code with no matching state, such as
             * 7.
             */
            fun findByCode(code : Int) = State.values().filter { it.code == code }.first()}
    }

    companion object {

        fun asInterface(iBinder: IBinder): VPNInterface {
            val iin = iBinder.queryLocalInterface(VPNServiceInterface.Descriptors.descriptor())
            // A local interface is reused only if it is already a VPNInterface; otherwise the
            // binder is wrapped in a new proxy.
            return if (iin != null && iin is VPNInterface) iin else VPNInterface(iBinder)
        }
    }
}
