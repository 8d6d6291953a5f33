/*
 * A server-side Binder that turns incoming transactions into calls on the abstract action and
 * getValueFromAction methods. onTransact maps the raw int to a TransactionCode, checks the
 * caller's interface token against the descriptor, unpacks the arguments from the Parcel and hands
 * them to action. Only GetState and INTERFACE_TRANSACTION write a reply. Codes with no enum entry,
 * and entries with no branch here (ChangeModel, GetModel, VPNInfo), go to the default Binder
 * handling.
 */
package com.valtavo.base

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

abstract class VPNServiceBinder : Binder(), VPNServiceInterface {
    private var descriptor: String = ""

    init {
        // Registers this object under the descriptor, so queryLocalInterface in the same process
        // returns it directly instead of a proxy.
        attachInterface(this, getDescriptor())
    }

    override fun setDescriptor(v: String) {
        descriptor = v
    }

    override fun asBinder(): IBinder {
        return this
    }

    /**
     * Reads the shared companion packageName, so this is the token clients must write first in
     * their Parcel.
     */
    override fun getDescriptor(): String {
        return VPNServiceInterface.packageName
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // An int that matches no enum code returns early to Binder's default handling.
        var codeD = VPNServiceInterface.TransactionCode.values().firstOrNull { it.getCode() == code }
            ?: return super.onTransact(code, data, reply, flags)
        when (codeD) {
            VPNServiceInterface.TransactionCode.INTERFACE_TRANSACTION -> {
                // This is the descriptor probe, so it replies without checking a token first.
                reply?.writeString(getDescriptor())
                return true
            }

            VPNServiceInterface.TransactionCode.GetState ->{
                // enforceInterface throws SecurityException when the caller's token differs from
                // the descriptor.
                data.enforceInterface(getDescriptor())

                val executed: VPNInterface.State? = getValueFromAction(codeD)

                reply?.writeNoException()

                // A null result becomes State.Error, so the caller always reads a State, and it
                // must read it back with readValue.
                reply?.writeValue(executed ?: VPNInterface.State.Error)

                return true
            }

            VPNServiceInterface.TransactionCode.RegisterCallback ->{
                data.enforceInterface(getDescriptor())

                // The caller's callback binder is wrapped in a CallbackProxy so that action can
                // call back into it.
                val proxy = data.readStrongBinder()

                action(codeD,VPNCallBackInterface.CallbackProxy(proxy))

                return  true

            }

            VPNServiceInterface.TransactionCode.UnregisterCallback ->{
                data.enforceInterface(getDescriptor())

                action(codeD)

                return  true

            }

            VPNServiceInterface.TransactionCode.Start ->{
                data.enforceInterface(getDescriptor())

                val protocol = data.readString()

                action(codeD,protocol)

                return  true

            }

            VPNServiceInterface.TransactionCode.Stop ->{
                data.enforceInterface(getDescriptor())

                action(codeD)

                return  true

            }

            VPNServiceInterface.TransactionCode.Init ->{
                data.enforceInterface(getDescriptor())

                val array = data.readArray(null)

                // The first array element carries the class passed to the Init action
                if(array != null && array.size > 0){
                    // If the first element is not a Class, it is ignored, yet the transaction
                    // still reports success.
                    val cc = array[0] as? Class<*>
                    if (cc != null) {
                        action(codeD,cc)
                    }
                }

                return  true

            }

            else -> {}

        }

        return super.onTransact(code, data, reply, flags)
    }
}
