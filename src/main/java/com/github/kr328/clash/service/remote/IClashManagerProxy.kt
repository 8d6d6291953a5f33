/*
 * Client-side binder proxy that implements IClashManager by turning each call into a Parcel
 * transaction on the remote IBinder. Every method follows the same sequence: obtain a request and
 * a reply parcel, write the IClashManagerDelegate.DESCRIPTOR token, write the arguments in a fixed
 * order, transact with that method's IClashManagerDelegate code, call readException, decode the
 * reply, and recycle both parcels in finally. The only shared state is the remote binder, so calls
 * are independent of one another. Enums are sent as ordinals, booleans as 1/0 ints, and optional
 * values as a presence int followed by the value.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProviderList
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.core.model.UiConfiguration
import com.github.kr328.kaidl.transactSuspending

/**
 * The remote binder is the only field, and every call goes through it. Apart from the two suspend
 * methods, each call uses flags 0, a normal two-way transaction, so the calling thread blocks
 * until the reply arrives.
 */
class IClashManagerProxy(val remote: IBinder) : IClashManager {
    /**
     * The reply is a count followed by that many strings, so a count of 3 leads to exactly three
     * readString calls.
     */
    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The interface token always goes first, and the arguments follow in the order the
            // receiving side reads them, because a Parcel is read strictly in sequence.
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeInt(if (excludeNotSelectable) 1 else 0)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryProxyGroupNames, data, reply, 0)
            // readException rethrows any exception the remote side wrote into the reply, so
            // decoding only happens after a successful call.
            reply.readException()
            val count = reply.readInt()
            // Every string must be non-null or the !! throws. A negative count makes the ArrayList
            // constructor throw.
            ArrayList<String>(count).apply { repeat(count) { add(reply.readString()!!) } }
        } finally {
            // Both pooled parcels go back to the pool even if the transaction or decoding throws.
            // The result must be fully read before this point, because a recycled parcel must not
            // be used.
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryProxyGroup(
        name: String,
        proxySort: ProxySort
    ): ProxyGroup {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(name)
            // The sort is sent by ordinal, so reordering the ProxySort constants changes the
            // number sent unless the receiver shares the same enum.
            data.writeInt(proxySort.ordinal)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryProxyGroup, data, reply, 0)
            reply.readException()
            // The !! turns a null from the creator into a NullPointerException, so the non-null
            // return type holds.
            ProxyGroup.CREATOR.createFromParcel(reply)!!
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun patchSelector(
        group: String,
        name: String
    ): Boolean {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(group)
            data.writeString(name)
            remote.transact(IClashManagerDelegate.TRANSACTION_patchSelector, data, reply, 0)
            reply.readException()
            // Any non-zero int in the reply counts as true, not only 1.
            reply.readInt() != 0
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryProviders(): ProviderList {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryProviders, data, reply, 0)
            reply.readException()
            ProviderList.CREATOR.createFromParcel(reply)!!
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * This is a suspend function that uses transactSuspending instead of the blocking transact and
     * passes no flags. It must run in a coroutine, and the reply is checked the same way after it
     * resumes.
     */
    override suspend fun healthCheck(group: String) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(group)
            remote.transactSuspending(IClashManagerDelegate.TRANSACTION_healthCheck, data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Another suspend call. It writes the provider type as its ordinal before the name, so both
     * sides must agree on the Provider.Type order.
     */
    override suspend fun updateProvider(
        type: Provider.Type,
        name: String
    ) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeInt(type.ordinal)
            data.writeString(name)
            remote.transactSuspending(IClashManagerDelegate.TRANSACTION_updateProvider, data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Like queryProviders and queryConfiguration, this call sends only the token and decodes the
     * reply through the model's CREATOR.
     */
    override fun queryTunnelState(): TunnelState {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryTunnelState, data, reply, 0)
            reply.readException()
            TunnelState.CREATOR.createFromParcel(reply)!!
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryConfiguration(): UiConfiguration {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryConfiguration, data, reply, 0)
            reply.readException()
            UiConfiguration.CREATOR.createFromParcel(reply)!!
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * The slot ordinal picks which override is read, and the reply is one ConfigurationOverride
     * built by its CREATOR.
     */
    override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeInt(slot.ordinal)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryOverride, data, reply, 0)
            reply.readException()
            ConfigurationOverride.CREATOR.createFromParcel(reply)!!
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Nothing is returned, but readException still surfaces any remote failure to the caller.
     */
    override fun patchOverride(
        slot: Clash.OverrideSlot,
        configuration: ConfigurationOverride
    ) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeInt(slot.ordinal)
            // The configuration's fields are written directly after the slot int, with no null
            // marker, so the receiver must read them in place right after the slot.
            configuration.writeToParcel(data, 0)
            remote.transact(IClashManagerDelegate.TRANSACTION_patchOverride, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun clearOverride(slot: Clash.OverrideSlot) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeInt(slot.ordinal)
            remote.transact(IClashManagerDelegate.TRANSACTION_clearOverride, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * The tag is sent under TRANSACTION_nativeTcpTestCancel and should match the tag given to
     * startTcpProbe.
     */
    override fun cancelTcpProbe(tag: Int) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeInt(tag)
            remote.transact(IClashManagerDelegate.TRANSACTION_nativeTcpTestCancel, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Sends a single string, and the reply carries no data beyond the exception status.
     */
    override fun patchAddSessionBypassIp(ip: String) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(ip)
            remote.transact(IClashManagerDelegate.TRANSACTION_patchAddSessionBypassIp, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Sends only the interface token and ignores the reply except for the exception check.
     */
    override fun extHealthCheckAll() {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            remote.transact(IClashManagerDelegate.TRANSACTION_extHealthCheckAll, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Sends the name as its only argument, and the thread blocks until the remote side replies.
     */
    override fun extHealthCheckBlocking(name: String) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(name)
            remote.transact(IClashManagerDelegate.TRANSACTION_extHealthCheckBlocking, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * The six values are written in parameter order: host, timeout, maxCount, tag, the send64Bytes
     * flag as 1/0, and then the callback binder.
     */
    override fun startTcpProbe(
        host: String,
        timeout: Int,
        maxCount: Int,
        tag: Int,
        send64Bytes: Boolean,
        callback: IClashManager.Callback
    ) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(host)
            data.writeInt(timeout)
            data.writeInt(maxCount)
            data.writeInt(tag)
            data.writeInt(if (send64Bytes) 1 else 0)
            // The callback goes across as a strong binder from wrapCallback, so the remote side
            // gets a reference it can call back through. The reply holds nothing but the exception
            // status.
            data.writeStrongBinder(wrapCallback(callback))
            remote.transact(IClashManagerDelegate.TRANSACTION_nativeTcpTest, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Returns null when the reply's presence flag is zero. Otherwise the string that follows is
     * returned, and it must be non-null.
     */
    override fun pingHost(
        host: String,
        pingCount: Int,
        timeout: Int,
        interval: Int,
        groupCount: Int,
        checkAlive: Boolean
    ): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(host)
            data.writeInt(pingCount)
            data.writeInt(timeout)
            data.writeInt(interval)
            data.writeInt(groupCount)
            // checkAlive travels as 1 or 0, the last argument after the four ints.
            data.writeInt(if (checkAlive) 1 else 0)
            remote.transact(IClashManagerDelegate.TRANSACTION_pingHost, data, reply, 0)
            reply.readException()
            // A non-zero flag precedes a present result string
            if (reply.readInt() != 0) reply.readString()!! else null
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Same reply layout as pingHost: a presence int, then a string only when that int is non-zero.
     * The request is sent under TRANSACTION_nativeBriviLia.
     */
    override fun startUdpProbe(
        addr: String,
        count: Int,
        timeout: Int,
        packetLength: Int
    ): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            data.writeString(addr)
            data.writeInt(count)
            data.writeInt(timeout)
            data.writeInt(packetLength)
            remote.transact(IClashManagerDelegate.TRANSACTION_nativeBriviLia, data, reply, 0)
            reply.readException()
            // A non-zero flag precedes a present result string
            if (reply.readInt() != 0) reply.readString()!! else null
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * The reply is one 64-bit value read with readLong, so the remote side must write a long, not
     * an int.
     */
    override fun getTotalTraffic(): Long {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            remote.transact(IClashManagerDelegate.TRANSACTION_queryTrafficTotal, data, reply, 0)
            reply.readException()
            reply.readLong()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * A null observer is sent as a single 0. A non-null one is sent as 1 followed by the binder
     * from wrapLogObserver, so the receiver reads the flag first to know whether a binder follows.
     */
    override fun setLogObserver(observer: ILogObserver?) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(IClashManagerDelegate.DESCRIPTOR)
            if (observer != null) {
                data.writeInt(1)
                data.writeStrongBinder(wrapLogObserver(observer))
            } else {
                data.writeInt(0)
            }
            remote.transact(IClashManagerDelegate.TRANSACTION_setLogObserver, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

}
