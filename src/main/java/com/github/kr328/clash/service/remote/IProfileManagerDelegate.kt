/*
 * Exposes an IProfileManager implementation over Android Binder. onTransact matches each incoming
 * transaction code, reads the arguments from the data Parcel, calls the matching interface method
 * and writes the result to the reply Parcel. Each interface method passes its call straight to
 * impl, so Binder callers and direct callers reach the same implementation. Every branch requires
 * a non-null reply and a matching interface descriptor before reading anything. Arguments must be
 * read in exactly the order the calling side wrote them. UUID arguments arrive as a class name
 * plus serialized bytes, which readUUID decodes.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.Parcel
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.kaidl.for__2
import java.io.ByteArrayInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.util.UUID

open class IProfileManagerDelegate(private val impl: IProfileManager) : Binder(),
    IProfileManager {
    /**
     * The descriptor and the transaction numbers form the wire contract with the calling side.
     * Both sides must agree on every value, so renumbering a code here without changing the caller
     * sends calls to the wrong branch.
     */
    companion object {
        @JvmStatic
        val DESCRIPTOR: String = "com.github.kr328.clash.service.remote.IProfileManager"
        @JvmStatic
        val TRANSACTION_create: Int = 1
        @JvmStatic
        val TRANSACTION_clone: Int = 2
        @JvmStatic
        val TRANSACTION_commit: Int = 3
        @JvmStatic
        val TRANSACTION_release: Int = 4
        @JvmStatic
        val TRANSACTION_delete: Int = 5
        @JvmStatic
        val TRANSACTION_patch: Int = 6
        @JvmStatic
        val TRANSACTION_update: Int = 7
        @JvmStatic
        val TRANSACTION_queryByUUID: Int = 8
        @JvmStatic
        val TRANSACTION_queryAll: Int = 9
        @JvmStatic
        val TRANSACTION_queryActive: Int = 10
        @JvmStatic
        val TRANSACTION_setActive: Int = 11
    }

    /**
     * Returns true for each known code, and unknown codes fall through to Binder's default
     * handling. A known code returns false without doing anything when reply is null, so a call
     * sent without a reply Parcel never reaches impl.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            TRANSACTION_create -> {
                if (reply == null) return false
                // enforceInterface rejects a Parcel whose leading descriptor differs from
                // DESCRIPTOR, so a caller bound to another interface cannot run these branches.
                data.enforceInterface(DESCRIPTOR)

                // The type travels as an ordinal index into Profile.Type.values(). For example, 0
                // selects the first constant, and an index past the last constant throws before
                // createProfile runs.
                val field0 = data.readInt().let { Profile.Type.values()[it] }
                // The !! makes a missing name or source fail here, before the implementation is
                // called.
                val field1 = data.readString()!!
                val field2 = data.readString()!!

                for__2(data, reply) { r ->
                    val value0 = createProfile(field0, field1, field2)
                    r.writeNoException()
                    // The new UUID is written as a Serializable, which puts the class name before
                    // the serialized bytes. This is the same layout that readUUID expects on the
                    // way in.
                    r.writeSerializable(value0)
                }
            }
            TRANSACTION_clone -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)

                for__2(data, reply) { r ->
                    val value0 = cloneProfile(field0)
                    r.writeNoException()
                    r.writeSerializable(value0)
                }
            }
            TRANSACTION_commit -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)
                // A non-zero marker means a callback binder follows
                val field1 = if (data.readInt() != 0) {
                    val field = data.readStrongBinder()!!.unwrap(FetchObserver::class)
                    field
                } else null

                for__2(data, reply) { r ->
                    commitProfile(field0, field1)
                    r.writeNoException()
                }
            }
            TRANSACTION_release -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)

                for__2(data, reply) { r ->
                    releaseProfile(field0)
                    r.writeNoException()
                }
            }
            TRANSACTION_delete -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)

                for__2(data, reply) { r ->
                    deleteProfile(field0)
                    r.writeNoException()
                }
            }
            TRANSACTION_patch -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)
                val field1 = data.readString()!!
                val field2 = data.readString()!!
                // The read order must match the writer exactly: uuid, name, source, then interval
                // as a long.
                val field3 = data.readLong()

                for__2(data, reply) { r ->
                    patchProfile(field0, field1, field2, field3)
                    r.writeNoException()
                }
            }
            TRANSACTION_update -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)

                for__2(data, reply) { r ->
                    updateProfile(field0)
                    r.writeNoException()
                }
            }
            TRANSACTION_queryByUUID -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                val field0 = readUUID(data)

                for__2(data, reply) { r ->
                    val value0 = queryByUUID(field0)
                    r.writeNoException()
                    // A nullable result is encoded as a flag 1 followed by the profile, or a lone
                    // 0 when there is none. The reader must check the flag before it tries to
                    // parse a Profile.
                    if (value0 != null) {
                        r.writeInt(1)
                        value0.writeToParcel(r, 0)
                    } else {
                        r.writeInt(0)
                    }
                }
            }
            TRANSACTION_queryAll -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)
                for__2(data, reply) { r ->
                    val value0 = queryAll()
                    r.writeNoException()
                    // The count comes first, followed by that many profiles written back to back.
                    // An empty list writes only the count 0.
                    r.writeInt(value0.size)
                    for (elem in value0) {
                        elem.writeToParcel(r, 0)
                    }
                }
            }
            TRANSACTION_queryActive -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)
                for__2(data, reply) { r ->
                    val value0 = queryActive()
                    r.writeNoException()
                    if (value0 != null) {
                        r.writeInt(1)
                        value0.writeToParcel(r, 0)
                    } else {
                        r.writeInt(0)
                    }
                }
            }
            TRANSACTION_setActive -> {
                if (reply == null) return false
                data.enforceInterface(DESCRIPTOR)

                // Unlike the nullable replies, this argument has no presence flag, so the caller
                // must always write a full Profile here.
                val field0 = Profile.CREATOR.createFromParcel(data)!!

                for__2(data, reply) { r ->
                    setActive(field0)
                    r.writeNoException()
                }
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }

    override fun getInterfaceDescriptor(): String? {
        return DESCRIPTOR
    }

    /**
     * Expects a class-name string followed by a byte array. Any name other than java.util.UUID,
     * including null, throws IllegalArgumentException before any bytes are deserialized. A null
     * byte array also throws.
     */
    private fun readUUID(data: Parcel): UUID {
        val name = data.readString()
        if (name != UUID::class.java.name) throw IllegalArgumentException("Unexpected class: $name")
        val bytes = data.createByteArray() ?: throw IllegalArgumentException("Missing UUID data")
        // Overriding resolveClass makes deserialization throw InvalidClassException for any class
        // in the stream other than UUID. The stream can therefore only produce a UUID or fail, and
        // use closes it either way.
        return object : ObjectInputStream(ByteArrayInputStream(bytes)) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name != UUID::class.java.name) throw InvalidClassException(desc.name)
                return super.resolveClass(desc)
            }
        }.use { it.readObject() as UUID }
    }

    /**
     * This method and the ones below it only delegate to impl with unchanged arguments, so their
     * results and exceptions are whatever impl produces.
     */
    override suspend fun createProfile(
        type: Profile.Type,
        name: String,
        source: String,
    ): UUID {
        return impl.createProfile(type, name, source)
    }

    override suspend fun cloneProfile(uuid: UUID): UUID {
        return impl.cloneProfile(uuid)
    }

    /**
     * The callback is null when the caller sent a 0 marker.
     */
    override suspend fun commitProfile(uuid: UUID, callback: FetchObserver?) {
        return impl.commitProfile(uuid, callback)
    }

    override suspend fun releaseProfile(uuid: UUID) {
        return impl.releaseProfile(uuid)
    }

    override suspend fun deleteProfile(uuid: UUID) {
        return impl.deleteProfile(uuid)
    }

    override suspend fun patchProfile(
        uuid: UUID,
        name: String,
        source: String,
        interval: Long,
    ) {
        return impl.patchProfile(uuid, name, source, interval)
    }

    override suspend fun updateProfile(uuid: UUID) {
        return impl.updateProfile(uuid)
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? {
        return impl.queryByUUID(uuid)
    }

    override suspend fun queryAll(): List<Profile> {
        return impl.queryAll()
    }

    override suspend fun queryActive(): Profile? {
        return impl.queryActive()
    }

    /**
     * This receives the Profile decoded by the setActive branch of onTransact.
     */
    override suspend fun setActive(profile: Profile) {
        return impl.setActive(profile)
    }
}
