package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;

import java.io.IOException;
import java.net.UnknownHostException;

import error.ErrorUtils;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a request at once while the device has no network, so callers get the network message.
 */
public class NetworkStateInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (!ErrorUtils.isNetworkAvailable(FobApp.getAppContext())) {
            throw new UnknownHostException("network unavailable: " + chain.request().url().host());
        }
        return chain.proceed(chain.request());
    }
}
