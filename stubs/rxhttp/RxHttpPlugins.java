// Stand-in for RxHttp's rxhttp.RxHttpPlugins (RxHttp is not served): the shared OkHttpClient,
// the param assembly hook and the response cache.
package rxhttp;

import java.io.File;

import io.reactivex.functions.Function;
import okhttp3.OkHttpClient;
import rxhttp.wrapper.cahce.CacheManager;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.cahce.InternalCache;
import rxhttp.wrapper.param.Param;

public class RxHttpPlugins {

    private static OkHttpClient okClient;
    private static Function<? super Param<?>, ? extends Param<?>> onParamAssembly;
    private static InternalCache cache;
    private static CacheMode cacheMode = CacheMode.ONLY_NETWORK;
    private static long cacheValidTime = Long.MAX_VALUE;

    public static synchronized void init(OkHttpClient client) {
        okClient = client;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        // Without init this stub falls back to a bare OkHttpClient with OkHttp's own defaults, not
        // the preconfigured default client that RxHttp builds.
        if (okClient == null) okClient = new OkHttpClient();
        return okClient;
    }

    public static void setOnParamAssembly(Function<? super Param<?>, ? extends Param<?>> hook) {
        onParamAssembly = hook;
    }

    public static Param<?> onParamAssembly(Param<?> param) throws Exception {
        Function<? super Param<?>, ? extends Param<?>> hook = onParamAssembly;
        if (hook == null || param == null) return param;
        Param<?> result = hook.apply(param);
        return result != null ? result : param;
    }

    public static void setCache(File directory, long maxSize, CacheMode mode, long validTime) {
        cache = new CacheManager(directory, maxSize);
        cacheMode = mode;
        cacheValidTime = validTime;
    }

    public static void setCache(File directory, long maxSize, CacheMode mode) {
        setCache(directory, maxSize, mode, Long.MAX_VALUE);
    }

    public static InternalCache getCache() {
        return cache;
    }

    public static CacheMode getCacheMode() {
        return cacheMode;
    }

    public static long getCacheValidTime() {
        return cacheValidTime;
    }

    /** Cancels every request queued or running on the shared client. */
    public static void cancelAll() {
        OkHttpClient client = okClient;
        if (client != null) client.dispatcher().cancelAll();
    }
}
