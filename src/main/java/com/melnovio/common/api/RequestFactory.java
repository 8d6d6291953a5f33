package com.melnovio.common.api;

import android.text.TextUtils;

import com.tordevio.core.FobApp;

import java.io.File;

import io.reactivex.functions.Function;
import okhttp3.OkHttpClient;
import rxhttp.RxHttp;
import rxhttp.RxHttpJsonParam;
import rxhttp.RxHttpNoBodyParam;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.param.Param;

/**
 * Sets RxHttp up (client, response cache, per-request decoration) and builds requests that do not
 * go through ApiService.
 */
public final class RequestFactory {

    private RequestFactory() {
    }

    /**
     * @param host       the API host; the response cache is kept per host
     * @param cacheBytes size of the response cache
     * @param assembly   applied to every request's params before it is sent
     */
    public static void init(OkHttpClient client, String host, long cacheBytes,
                            Function<? super Param<?>, ? extends Param<?>> assembly) {
        RxHttpPlugins.init(client);
        String dir = TextUtils.isEmpty(host) ? "RxHttpCache" : "RxHttpCache-" + host;
        RxHttpPlugins.setCache(new File(FobApp.getAppContext().getCacheDir(), dir), cacheBytes, CacheMode.ONLY_NETWORK);
        RxHttpPlugins.setOnParamAssembly(assembly);
    }

    /** GET of a full URL exactly as given: no common params, auth header or host override. */
    public static RxHttpNoBodyParam newRequest(String url) {
        return RxHttp.get(url).setAssemblyEnabled(false);
    }

    /** POST with a JSON body to an API path (the default domain is added when it runs). */
    public static RxHttpJsonParam create(String path) {
        return RxHttp.postJson(path);
    }
}
