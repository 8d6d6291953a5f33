/*
 * Decodes incoming callback transactions: code 1 carries a Status followed by an info object, read
 * in that order and passed to zzb, while any other code returns false so the binder reports it
 * unhandled.
 */
package com.google.android.gms.internal.appset;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class zze extends zzb implements zzf {
    public zze() {
        super("com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    @Override
    protected final boolean e(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        zzb(
                zzc.zza(data, Status.CREATOR),
                zzc.zza(data, com.google.android.gms.appset.zzc.CREATOR));
        return true;
    }
}
