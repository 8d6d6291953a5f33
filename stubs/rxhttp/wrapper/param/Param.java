// Stand-in for RxHttp's rxhttp.wrapper.param.Param / AbstractParam (RxHttp is not served):
// url, query, headers, body params and cache settings of one request, built into an OkHttp Request.
package rxhttp.wrapper.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;

@SuppressWarnings("unchecked")
public abstract class Param<P extends Param<P>> {

    private String url;
    private final Method method;
    private final Headers.Builder headers = new Headers.Builder();
    private final List<Object[]> query = new ArrayList<>();
    protected final Map<String, Object> bodyParams = new LinkedHashMap<>();
    private CacheMode cacheMode;
    private String cacheKey;
    private long cacheValidTime = -1;
    private boolean assembled;
    private boolean assemblyEnabled = true;

    protected Param(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    /** Adds a body parameter (query parameter for requests without body). */
    public abstract P add(String key, Object value);

    /** Body of the request, null for requests without body. */
    public abstract RequestBody getRequestBody();

    public Method getMethod() {
        return method;
    }

    public P setUrl(String url) {
        this.url = url;
        return (P) this;
    }

    /** The url without the query parameters added through addQuery. */
    public String getSimpleUrl() {
        return url;
    }

    public HttpUrl getHttpUrl() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Object[] kv : query) {
            builder.addQueryParameter((String) kv[0], kv[1] == null ? null : String.valueOf(kv[1]));
        }
        return builder.build();
    }

    public String getUrl() {
        return getHttpUrl().toString();
    }

    public P addQuery(String key, Object value) {
        query.add(new Object[]{key, value});
        return (P) this;
    }

    public P addAllQuery(Map<String, ?> map) {
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) addQuery(e.getKey(), e.getValue());
        }
        return (P) this;
    }

    public P addHeader(String key, String value) {
        headers.add(key, value == null ? "" : value);
        return (P) this;
    }

    public P setHeader(String key, String value) {
        headers.set(key, value == null ? "" : value);
        return (P) this;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public P setCacheMode(CacheMode mode) {
        this.cacheMode = mode;
        return (P) this;
    }

    public CacheMode getCacheMode() {
        return cacheMode != null ? cacheMode : RxHttpPlugins.getCacheMode();
    }

    public P setCacheKey(String key) {
        this.cacheKey = key;
        return (P) this;
    }

    public String getCacheKey() {
        if (cacheKey != null) return cacheKey;
        return bodyParams.isEmpty() ? getUrl() : getUrl() + "#" + bodyParams;
    }

    public P setCacheValidTime(long millis) {
        this.cacheValidTime = millis;
        return (P) this;
    }

    public long getCacheValidTime() {
        return cacheValidTime >= 0 ? cacheValidTime : RxHttpPlugins.getCacheValidTime();
    }

    public P setAssemblyEnabled(boolean enabled) {
        this.assemblyEnabled = enabled;
        return (P) this;
    }

    /** Runs RxHttpPlugins' param assembly hook once (if enabled); returns the param to send. */
    public Param<?> assemble() throws Exception {
        if (assembled || !assemblyEnabled) return this;
        assembled = true;
        return RxHttpPlugins.onParamAssembly(this);
    }

    /**
     * Every request built here carries CacheControl.FORCE_NETWORK, so OkHttp adds a no-cache
     * header and never answers it from its own HTTP cache; RxHttp itself sets a cache control on
     * the request only when the caller gives one.
     */
    public Request buildRequest() {
        return new Request.Builder()
                .url(getHttpUrl())
                .headers(headers.build())
                .method(method.name(), getRequestBody())
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
    }
}
