/*
 * Defines the seven calls a client makes on the VPN service across processes, and the Binder code
 * that carries them. Stub is what the service subclasses; asInterface hands a caller either the
 * Stub itself, when the binder lives in the caller's process, or a Proxy that marshals each call
 * into a Parcel. Proxy writes the interface token and arguments, transacts synchronously and reads
 * the reply. Stub.onTransact checks the token, reads the same fields in the same order, calls the
 * implementation and writes the result after writeNoException.
 */
package com.dralarex.shadowsocks;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dralarex.shadowsocks.database.SsConfig;

/**
 * Binder interface of the VPN service (BaseService), used by ShadowsocksController. Same layout as
 * IShadowsocksCallback: both sides must agree on the descriptor, the codes and the parcel layout.
 */
public interface IShadowsocksService extends IInterface {
    int getState() throws RemoteException;

    String getModel() throws RemoteException;

    int changeModel(String route) throws RemoteException;

    void registerCallback(IShadowsocksCallback cb) throws RemoteException;

    void unregisterCallback() throws RemoteException;

    /**
     * Either argument may be null: the proxy sends a 0 flag in its place, and the stub passes null
     * on.
     */
    void start(SsConfig config, Bundle bundle) throws RemoteException;

    void stop() throws RemoteException;

    /**
     * The service subclasses this and supplies the seven methods, and onTransact dispatches
     * incoming calls to them.
     */
    abstract class Stub extends Binder implements IShadowsocksService {
        private static final String DESCRIPTOR = "com.dralarex.shadowsocks.IShadowsocksService";
        /**
         * Codes run contiguously from 1, which is IBinder.FIRST_CALL_TRANSACTION, to 7; onTransact
         * relies on that range to hand any other code to Binder.
         */
        static final int TRANSACTION_getState = 1;
        static final int TRANSACTION_getModel = 2;
        static final int TRANSACTION_changeModel = 3;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_unregisterCallback = 5;
        static final int TRANSACTION_start = 6;
        static final int TRANSACTION_stop = 7;

        public Stub() {
            // attachInterface registers this object under the descriptor, so queryLocalInterface
            // in the same process returns it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IShadowsocksService asInterface(IBinder obj) {
            // A null binder gives a null interface.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Callers in the same process get the Stub itself and call it directly with no
            // parceling; a binder from another process is wrapped in a new Proxy.
            return (iin instanceof IShadowsocksService) ? (IShadowsocksService) iin : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and is answered before any token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 7 go to Binder's own handling, which is why the default case
            // below serves only code 7, stop.
            if (code < TRANSACTION_getState || code > TRANSACTION_stop) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException when the data does not start with this
            // descriptor's token.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getState:
                    int state = getState();
                    // writeNoException must come before the result, because Proxy calls
                    // readException first and then reads the value.
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_getModel:
                    String model = getModel();
                    reply.writeNoException();
                    reply.writeString(model);
                    return true;
                case TRANSACTION_changeModel:
                    int result = changeModel(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder and is turned back into an
                    // IShadowsocksCallback.
                    registerCallback(IShadowsocksCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    // Each parcelable is preceded by a flag int: 0 means null, and anything else
                    // means its fields follow. This matches the 1 and 0 that Proxy.start writes.
                    SsConfig config = data.readInt() != 0 ? SsConfig.CREATOR.createFromParcel(data) : null;
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    start(config, bundle);
                    reply.writeNoException();
                    return true;
                default:
                    stop();
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * Stands in on the client side when the service binder belongs to another process; each
         * method builds a data parcel with token(), sends it through call() and reads the result.
         */
        private static class Proxy implements IShadowsocksService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /** Writes the token and the arguments, makes the call and returns the checked reply. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // call recycles data in every case. On success the caller reads and recycles the
                // reply; on failure the reply is recycled here and the exception passes on. Flags
                // 0 makes the call block until the service replies, and readException rethrows an
                // exception that the service wrote instead of writeNoException.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel token() {
                // The interface token must come first in every data parcel, since Stub.onTransact
                // checks it before reading any argument.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            public int getState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getState, token());
                int state = reply.readInt();
                reply.recycle();
                return state;
            }

            public String getModel() throws RemoteException {
                Parcel reply = call(TRANSACTION_getModel, token());
                String model = reply.readString();
                reply.recycle();
                return model;
            }

            public int changeModel(String route) throws RemoteException {
                Parcel data = token();
                data.writeString(route);
                Parcel reply = call(TRANSACTION_changeModel, data);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            public void registerCallback(IShadowsocksCallback cb) throws RemoteException {
                Parcel data = token();
                // A null callback is sent as a null binder.
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            public void unregisterCallback() throws RemoteException {
                call(TRANSACTION_unregisterCallback, token()).recycle();
            }

            public void start(SsConfig config, Bundle bundle) throws RemoteException {
                Parcel data = token();
                // The 1 and 0 flags mirror the checks in Stub.onTransact, and writeToParcel
                // follows only a 1.
                if (config != null) {
                    data.writeInt(1);
                    config.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                if (bundle != null) {
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_start, data).recycle();
            }

            public void stop() throws RemoteException {
                call(TRANSACTION_stop, token()).recycle();
            }
        }
    }
}
