/*
 * Runnable that reads a deadline from its zzl owner and, once the current time is past it, passes
 * zzl.if__3(owner) to zzl.try__2; a deadline of -1 skips the check.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.common.util.DefaultClock;

final class a_2 implements Runnable {
    final zzl do__3;

    a_2(zzl owner, zzi ignored) {
        do__3 = owner;
    }

    @Override
    public final void run() {
        long deadline = do__3.do__3();
        if (deadline != -1) {
            if (DefaultClock.getInstance().currentTimeMillis() > deadline) {
                zzl.try__2(zzl.if__3(do__3));
            }
        }
    }
}
