package com.melnovio.common.api;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melnovio.common.api.host.HttpsDnsResolver;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports the outcome of each request to the host service: a success over the network to testHost,
 * a failure to measureLatency, which counts network failures towards a host test.
 */
public final class ErrorReportingInterceptor implements Interceptor {

    public static final ErrorReportingInterceptor INSTANCE = new ErrorReportingInterceptor();
    public static final Interceptor interceptor = INSTANCE;

    private ErrorReportingInterceptor() {
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        long start = SystemClock.elapsedRealtime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            RequestSnapshot snapshot = RequestSnapshot.failure(e, start, SystemClock.elapsedRealtime());
            snapshot.fillFromCall(chain.call());
            HttpsDnsResolver.INSTANCE.measureLatency(request.url(), snapshot);
            throw e;
        }
        // Only an answer that came over the network is a success: a cached one, or the synthetic
        // 504 of a cache-only request (DNS over HTTPS asks its cache first), says nothing of the host.
        if (response.networkResponse() != null) {
            RequestSnapshot snapshot = RequestSnapshot.success(start, SystemClock.elapsedRealtime());
            snapshot.fillFromCall(chain.call());
            HttpsDnsResolver.INSTANCE.testHost(request.url(), snapshot);
        }
        return response;
    }
}
