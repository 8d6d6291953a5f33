/*
 * Client for the app set ID API. A static Api ties a client key to a builder of zzd clients,
 * shared by all instances. getAppSetIdInfo checks the Google Play services version first, then
 * either queues a read call through the GoogleApi machinery or returns an already failed task.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;

import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class zzp extends GoogleApi<Api.ApiOptions.NoOptions> implements AppSetIdClient {
    private static final Api.ClientKey<zzd> const__2 = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<zzd, Api.ApiOptions.NoOptions> final__2 = new b_2();
    private static final Api<Api.ApiOptions.NoOptions> super__2 =
            new Api<>("AppSet.API", zzp.final__2, zzp.const__2);
    private final Context catch__2;
    private final GoogleApiAvailabilityLight class__2;

    @Override
    public final Task<AppSetIdInfo> getAppSetIdInfo() {
        GoogleApiAvailabilityLight googleApiAvailabilityLight = this.class__2;
        Context context = this.catch__2;
        int isGooglePlayServicesAvailable =
                googleApiAvailabilityLight.isGooglePlayServicesAvailable(context, 212800000);
        // 0 is ConnectionResult.SUCCESS for minimum version 212800000; only then is the remote
        // call attempted, requiring the features in zze.zza, running zzm, and not auto-resolving
        // missing features.
        if (isGooglePlayServicesAvailable == 0) {
            return doRead(
                    TaskApiCall.builder()
                            .setFeatures(com.google.android.gms.appset.zze.zza)
                            .run(new zzm(this))
                            .setAutoResolveMissingFeatures(false)
                            .setMethodKey(27601)
                            .build());
        }
        // Any non-zero availability code yields a task failed with an ApiException carrying status
        // code 17, without contacting the service.
        return Tasks.forException(new ApiException(new Status(17)));
    }

    /**
     * The context and availability checker are kept for the version check made on each
     * getAppSetIdInfo call.
     */
    zzp(Context context, GoogleApiAvailabilityLight googleApiAvailabilityLight) {
        super(context, super__2, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.catch__2 = context;
        this.class__2 = googleApiAvailabilityLight;
    }
}
