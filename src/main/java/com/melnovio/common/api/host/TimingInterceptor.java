package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkUtils;
import okhttp3.Response;

/**
 * Notes the address a probe connected to while its response still holds the connection, so the
 * probe's RequestSnapshot can report it.
 */
public class TimingInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        OkUtils.recordAddress(chain.call());
        return response;
    }
}
