/*
 * Service-side binder stub: onTransact lets Binder handle system transaction codes and checks the
 * interface token on all other codes before delegating to e(), which subclasses override to decode
 * each call.
 */
package com.google.android.gms.internal.appset;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb extends Binder implements IInterface {
    protected zzb(String interfaceDescriptor) {
        // Registering this object under the callback descriptor makes getInterfaceDescriptor
        // return it, so enforceInterface checks each caller's token against it.
        attachInterface(this, "com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions handled by Binder.
        if (code > 16777215) {
            // A system code that Binder does not handle still falls through to e().
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return e(code, data, reply, flags);
    }

    protected boolean e(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }
}
