/*
 * Callback that completes a task from a binder reply: zzb turns the received info into an
 * AppSetIdInfo and hands it, with the status, to TaskUtil.
 */
package com.google.android.gms.internal.appset;

import androidx.annotation.Nullable;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class c_2 extends zze {
    final TaskCompletionSource do__3;

    @Override
    public final void zzb(Status status, @Nullable com.google.android.gms.appset.zzc appSetInfo) {
        AppSetIdInfo appSetIdInfo = null;
        // A null info leaves the result null, so a failing status alone decides how the task
        // fails.
        if (appSetInfo != null) {
            appSetIdInfo = new AppSetIdInfo(appSetInfo.zzb(), appSetInfo.zza());
        }
        TaskUtil.setResultOrApiException(status, appSetIdInfo, do__3);
    }

    c_2(zzp appSetIdClient, TaskCompletionSource taskCompletionSource) {
        this.do__3 = taskCompletionSource;
    }
}
