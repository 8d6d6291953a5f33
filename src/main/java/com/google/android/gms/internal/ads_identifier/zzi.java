/*
 * Holds a static volatile zzh instance, while both static methods take no action.
 */
package com.google.android.gms.internal.ads_identifier;

import android.annotation.TargetApi;

public final class zzi {
    private static volatile zzh do__3 = new a_2();

    @TargetApi(28)
    public static void zza() {
    }

    public static void zzb(int threadPriority) {
    }
}
