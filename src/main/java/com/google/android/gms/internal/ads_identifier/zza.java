/*
 * Client-side binder proxy. e() starts a request parcel headed by the interface token. f() sends
 * that parcel through the wrapped binder, rethrows any exception the remote side wrote into the
 * reply, and returns the reply for the caller to read and recycle.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final IBinder do__3;
    private final String final__2;

    protected final Parcel e() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(final__2);
        return parcel;
    }

    protected final Parcel f(int method, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            do__3.transact(method, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException ex) {
            // The reply is recycled only when the call fails; after success the caller owns it.
            reply.recycle();
            throw ex;
        } finally {
            parcel.recycle();
        }
    }

    protected zza(IBinder binder, String descriptor) {
        this.do__3 = binder;
        this.final__2 = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return this.do__3;
    }
}
