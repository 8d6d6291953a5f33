/*
 * Exposes a ClashManager implementation across processes as an Android Binder by turning incoming
 * transaction codes back into method calls. Every handled call has to follow the same steps in
 * order: check that the reply parcel exists, verify the interface token, read the arguments in the
 * order the caller wrote them, run the delegated method, then write the no-exception header
 * followed by any result. The caller must use the same codes, argument order and enum ordinals as
 * this class. Otherwise reads fall out of step, or an ordinal lookup throws.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.Parcel
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.kaidl.for__2

/**
 * Every ClashManager method is forwarded to impl through Kotlin delegation, so this class adds
 * only the parcel decoding and encoding around those calls.
 */
open class IClashManagerDelegate(impl: ClashManager) : Binder(),
    ClashManager by impl {
    /**
     * Each transaction code has to equal the number the calling side sends for the same method,
     * and DESCRIPTOR has to match the token that caller writes first.
     */
    companion object {
        @JvmStatic
        val DESCRIPTOR = "com.github.kr328.clash.service.remote.IClashManager"
        @JvmStatic
        val TRANSACTION_queryTunnelState = 1
        @JvmStatic
        val TRANSACTION_queryTrafficTotal = 2
        @JvmStatic
        val TRANSACTION_queryProxyGroupNames = 3
        @JvmStatic
        val TRANSACTION_queryProxyGroup = 4
        @JvmStatic
        val TRANSACTION_queryConfiguration = 5
        @JvmStatic
        val TRANSACTION_queryProviders = 6
        @JvmStatic
        val TRANSACTION_patchSelector = 7
        @JvmStatic
        val TRANSACTION_healthCheck = 8
        @JvmStatic
        val TRANSACTION_updateProvider = 9
        @JvmStatic
        val TRANSACTION_queryOverride = 10
        @JvmStatic
        val TRANSACTION_patchOverride = 11
        @JvmStatic
        val TRANSACTION_clearOverride = 12
        @JvmStatic
        val TRANSACTION_setLogObserver = 13
        @JvmStatic
        val TRANSACTION_extHealthCheckAll = 14
        @JvmStatic
        val TRANSACTION_extHealthCheckBlocking = 15
        @JvmStatic
        val TRANSACTION_patchAddSessionBypassIp = 16
        @JvmStatic
        val TRANSACTION_nativeTcpTestCancel = 17
        @JvmStatic
        val TRANSACTION_nativeTcpTest = 18
        @JvmStatic
        val TRANSACTION_nativeTcpPing = 19
        @JvmStatic
        val TRANSACTION_nativeBriviLia = 20
    }

    /**
     * This returns true when the code was handled here. It returns false when no reply parcel was
     * supplied, and it falls through to Binder for unknown codes.
     */
    override fun onTransact(code: Int, data: Parcel, _reply: Parcel?, flags: Int): Boolean {
        // The result variable is reassigned in each branch, and Kotlin smart-casts it to that
        // method's return type so the matching parcel writer can be called.
        var result: Any?

        return when (code) {
            TRANSACTION_queryTunnelState -> {
                // A call made without a reply parcel gets no service here: the early return
                // reports it as unhandled before any argument is read.
                val reply = _reply ?: return false

                // enforceInterface throws SecurityException when the leading token differs from
                // DESCRIPTOR, so the delegated method is not reached.
                data.enforceInterface(DESCRIPTOR)

                result = queryTunnelState()

                reply.writeNoException()
                result.writeToParcel(reply, 0)

                true
            }
            TRANSACTION_queryTrafficTotal -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                result = queryTrafficTotal()

                reply.writeNoException()
                reply.writeLong(result)

                true
            }
            TRANSACTION_queryProxyGroupNames -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // Booleans arrive as ints, where any nonzero value means true.
                result = queryProxyGroupNames(data.readInt() != 0)

                reply.writeNoException()
                // The list goes out as a count followed by each element. For example, ["A","B"] is
                // written as 2, "A", "B", and the reader depends on that count to know how many
                // strings follow.
                reply.writeInt(result.size)
                (result as List<*>).forEach {
                    reply.writeString(it as String?)
                }

                true
            }
            TRANSACTION_queryProxyGroup -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // Enums travel as ordinals and are looked up with values(). Reordering ProxySort
                // on one side changes the meaning, and an out-of-range index throws
                // ArrayIndexOutOfBoundsException.
                result = queryProxyGroup(data.readString()!!, ProxySort.values()[data.readInt()])

                reply.writeNoException()
                result.writeToParcel(reply, 0)

                true
            }
            TRANSACTION_queryConfiguration -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                result = queryConfiguration()

                reply.writeNoException()
                result.writeToParcel(reply, 0)

                true
            }
            TRANSACTION_queryProviders -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                result = queryProviders()

                reply.writeNoException()
                result.writeToParcel(reply, 0)

                true
            }
            TRANSACTION_patchSelector -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // The two strings are read in the order the caller wrote them, and a null string
                // fails at the !! with a NullPointerException.
                val groupName = data.readString()!!
                val selector  = data.readString()!!

                result = patchSelector(groupName, selector)

                reply.writeNoException()
                // The Boolean result goes back as 1 for true and 0 for false.
                reply.writeInt(if ( result ) 1 else 0 )

                true
            }
            TRANSACTION_healthCheck -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val groupName = data.readString()!!
                // groupName is read before data and reply are handed to for__2, and the success
                // header is written inside the lambda only after healthCheck returns.
                for__2(data, reply) { reply ->
                    healthCheck(groupName)
                    reply.writeNoException()
                }
                true
            }
            TRANSACTION_updateProvider -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // The type ordinal comes before the name in the parcel, so these two reads cannot
                // be swapped.
                val providerType = Provider.Type.values()[data.readInt()]
                val providerName = data.readString()!!

                for__2(data, reply) { reply ->
                    updateProvider(providerType, providerName)
                    reply.writeNoException()
                }
                true
            }
            TRANSACTION_queryOverride -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                result = queryOverride(Clash.OverrideSlot.values()[data.readInt()])

                reply.writeNoException()
                result.writeToParcel(reply, 0)

                true
            }
            TRANSACTION_patchOverride -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val slot = Clash.OverrideSlot.values()[data.readInt()]
                // createFromParcel continues from the current parcel position, which is why the
                // slot int has to be read before it.
                val `override` = ConfigurationOverride.CREATOR.createFromParcel(data)!!

                patchOverride(slot, `override`)

                reply.writeNoException()

                true
            }
            TRANSACTION_clearOverride -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val slot = Clash.OverrideSlot.values()[data.readInt()]

                clearOverride(slot)

                reply.writeNoException()

                true
            }
            TRANSACTION_setLogObserver -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // A leading int flag marks whether a binder follows. When the flag is 0 nothing
                // more is read, and null is passed to setLogObserver.
                val observer = if ( data.readInt() != 0 ) {
                    data.readStrongBinder()!!.asClashService2(ClashService2::class)
                } else null

                setLogObserver(observer)

                reply.writeNoException()

                true
            }
            TRANSACTION_extHealthCheckAll -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // There are no arguments to read, and the reply carries only the exception header.
                extHealthCheckAll()

                reply.writeNoException()

                true
            }
            TRANSACTION_extHealthCheckBlocking -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val groupName = data.readString()!!

                extHealthCheckBlocking(groupName)

                reply.writeNoException()

                true
            }
            TRANSACTION_patchAddSessionBypassIp -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val groupName = data.readString()!!

                patchAddSessionBypassIp(groupName)

                reply.writeNoException()

                true
            }
            TRANSACTION_nativeTcpTestCancel -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                // The id is passed through unchanged to nativeTcpCancel's delegate,
                // nativeTcpTestCancel.
                val id = data.readInt()

                nativeTcpTestCancel(id)

                reply.writeNoException()

                true
            }
            TRANSACTION_nativeTcpTest -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val host       = data.readString()!!
                val maxCount   = data.readInt()
                val id         = data.readInt()
                val timeout    = data.readInt()
                // Six values are read in a fixed order: a string, three ints, an int used as a
                // Boolean and then a binder. The callback binder is required, and a null one
                // throws at the !!.
                val send64b    = data.readInt() != 0
                val callbackID = data.readStrongBinder()!!

                // The raw binder is wrapped as a ClashManager.Callback2 before the call, so the
                // implementation can call back into the client process.
                nativeTcpTest(host, maxCount, id, timeout, send64b, callbackID.asCallback2(ClashManager.Callback2::class))

                reply.writeNoException()

                true
            }
            TRANSACTION_nativeTcpPing -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val host = data.readString()!!
                val count = data.readInt()
                val timeout = data.readInt()
                val proxyNumber = data.readInt()
                val protocol = data.readInt()
                val checkAlive = data.readInt() != 0

                result = nativeTcpPing(host, count, timeout, proxyNumber, protocol, checkAlive)

                reply.writeNoException()

                // A nullable string is encoded as a presence flag plus its value. "ok" is written
                // as 1, "ok", while null is written as a lone 0, which lets the reader tell an
                // absent result from an empty one.
                if ( result != null ) {
                    reply.writeInt(1)
                    reply.writeString(result as String?)
                } else {
                    reply.writeInt(0)
                }

                true
            }
            TRANSACTION_nativeBriviLia -> {
                val reply = _reply ?: return false

                data.enforceInterface(DESCRIPTOR)

                val host = data.readString()!!
                val maxCount = data.readInt()
                val tag = data.readInt()
                val timeout = data.readInt()

                result = nativeBriviLia(host, maxCount, tag, timeout)

                reply.writeNoException()

                // This uses the same presence-flag encoding as the nativeTcpPing branch, so
                // readers on the calling side can share the decoding logic.
                if ( result != null ) {
                    reply.writeInt(1)
                    reply.writeString(result as String?)
                } else {
                    reply.writeInt(0)
                }

                true
            }
            else -> {
                // Codes not listed here, including the standard interface and ping transactions,
                // are left to Binder's default handling.
                super.onTransact(code, data, _reply, flags)
            }
        }
    }

    /**
     * The descriptor returned here is the same value that enforceInterface checks against, which
     * keeps both checks consistent.
     */
    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

}
