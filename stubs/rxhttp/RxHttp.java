// Stand-in for RxHttp's generated rxhttp.RxHttp class (RxHttp and its annotation processor are not
// served). Members are the ones the project calls: @DefaultDomain = BaseUrlManager.v1Url,
// @Domain "BaseUrlV2"/"ConnectUrl" = v2Url/connectUrl, @Parser "Response" = ResponseParser (the
// app's classes are looked up by name, so this stub compiles on its own).
// Requests run on Schedulers.io() with the client from RxHttpPlugins and honour the cache mode.
package rxhttp;

import java.io.IOException;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.cahce.InternalCache;
import rxhttp.wrapper.param.FormParam;
import rxhttp.wrapper.param.JsonParam;
import rxhttp.wrapper.param.Method;
import rxhttp.wrapper.param.NoBodyParam;
import rxhttp.wrapper.param.Param;
import rxhttp.wrapper.parse.Parser;
import rxhttp.wrapper.parse.SimpleParser;
import rxhttp.wrapper.utils.LogUtil;

@SuppressWarnings("unchecked")
public class RxHttp<P extends Param<P>, R extends RxHttp<P, R>> {

    protected P param;
    private OkHttpClient okClient;
    private boolean domainSet;

    protected RxHttp(P param) {
        this.param = param;
    }

    private static String format(String url, Object... formatArgs) {
        return formatArgs == null || formatArgs.length == 0 ? url : String.format(url, formatArgs);
    }

    public static RxHttpNoBodyParam get(String url, Object... formatArgs) {
        return new RxHttpNoBodyParam(new NoBodyParam(format(url, formatArgs), Method.GET));
    }

    public static RxHttpFormParam postForm(String url, Object... formatArgs) {
        return new RxHttpFormParam(new FormParam(format(url, formatArgs), Method.POST));
    }

    public static RxHttpJsonParam postJson(String url, Object... formatArgs) {
        return new RxHttpJsonParam(new JsonParam(format(url, formatArgs), Method.POST));
    }

    public static RxHttpJsonParam putJson(String url, Object... formatArgs) {
        return new RxHttpJsonParam(new JsonParam(format(url, formatArgs), Method.PUT));
    }

    public P getParam() {
        return param;
    }

    public String getUrl() {
        return param.getUrl();
    }

    public R add(String key, Object value) {
        param.add(key, value);
        return (R) this;
    }

    public R addHeader(String key, String value) {
        param.addHeader(key, value);
        return (R) this;
    }

    public R setHeader(String key, String value) {
        param.setHeader(key, value);
        return (R) this;
    }

    public R setCacheMode(CacheMode mode) {
        param.setCacheMode(mode);
        return (R) this;
    }

    public R setCacheKey(String key) {
        param.setCacheKey(key);
        return (R) this;
    }

    public R setAssemblyEnabled(boolean enabled) {
        param.setAssemblyEnabled(enabled);
        return (R) this;
    }

    public R setOkClient(OkHttpClient client) {
        this.okClient = client;
        return (R) this;
    }

    private static final String DOMAINS = "com.melnovio.common.api.BaseUrlManager";
    private static final String RESPONSE_PARSER = "com.melnovio.common.api.ResponseParser";

    /** Current value of the app's domain field (BaseUrlManager.v1Url, v2Url, connectUrl). */
    private static String domain(String field) {
        try {
            // Read by reflection on every call, so a renamed or missing BaseUrlManager field fails
            // here with IllegalStateException when a request is made; RxHttp's generated class
            // reads the field directly, so the same mistake would stop compilation instead.
            return (String) Class.forName(DOMAINS).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String addDomainIfAbsent(String url, String domain) {
        if (url.startsWith("http")) return url;
        if (url.startsWith("/")) {
            return domain.endsWith("/") ? domain + url.substring(1) : domain + url;
        }
        return domain.endsWith("/") ? domain + url : domain + "/" + url;
    }

    private R setDomainIfAbsent(String domain) {
        param.setUrl(addDomainIfAbsent(param.getSimpleUrl(), domain));
        domainSet = true;
        return (R) this;
    }

    public R setDomainToBaseUrlV2IfAbsent() {
        return setDomainIfAbsent(domain("v2Url"));
    }

    public R setDomainToConnectUrlIfAbsent() {
        return setDomainIfAbsent(domain("connectUrl"));
    }

    /** Adds the default domain where none is set and runs the param assembly hook (once). */
    public R doOnStart() {
        if (!domainSet) setDomainIfAbsent(domain("v1Url"));
        try {
            param = (P) param.assemble();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return (R) this;
    }

    public Request buildRequest() {
        doOnStart();
        return param.buildRequest();
    }

    private Response fetch(Call[] holder) throws Exception {
        doOnStart();
        CacheMode mode = param.getCacheMode();
        InternalCache cache = RxHttpPlugins.getCache();
        Request request = param.buildRequest();
        String key = param.getCacheKey();
        boolean cacheFirst = mode == CacheMode.ONLY_CACHE || mode == CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK;
        if (cache != null && cacheFirst) {
            Response cached = cache.get(request, key);
            if (cached != null && System.currentTimeMillis() - cached.receivedResponseAtMillis() <= param.getCacheValidTime()) {
                return cached;
            }
        }
        if (mode == CacheMode.ONLY_CACHE) throw new IOException("cache read failed: " + key);
        Response response;
        try {
            OkHttpClient client = okClient != null ? okClient : RxHttpPlugins.getOkHttpClient();
            holder[0] = client.newCall(request);
            response = holder[0].execute();
        } catch (IOException e) {
            Response cached = cache != null && mode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE ? cache.get(request, key) : null;
            if (cached == null) throw e;
            return cached;
        }
        if (cache != null && mode != CacheMode.ONLY_NETWORK && response.isSuccessful()) {
            response = cache.put(response, key);
        }
        return response;
    }

    public <T> Observable<T> asParser(Parser<T> parser) {
        return Observable.<T>create(emitter -> {
            Call[] holder = new Call[1];
            emitter.setCancellable(() -> {
                if (holder[0] != null) holder[0].cancel();
            });
            try {
                T value = parser.onParse(fetch(holder));
                if (value == null) throw new NullPointerException("parser returned null");
                emitter.onNext(value);
                emitter.onComplete();
            } catch (Throwable t) {
                LogUtil.log(param.getSimpleUrl(), t);
                emitter.tryOnError(t);
            }
        }).subscribeOn(Schedulers.io());
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return asParser(new SimpleParser<T>(type));
    }

    public <T> Observable<T> asObject(Type type) {
        return asParser(new SimpleParser<T>(type));
    }

    public Observable<String> asString() {
        return asClass(String.class);
    }

    public Observable<Response> asOkResponse() {
        return asParser(response -> response);
    }

    /** Generated for @Parser(name = "Response"): parses with the app's ResponseParser. */
    public <T> Observable<T> asResponse(Class<T> type) {
        try {
            // The parser class is found by name when this is called, so a missing ResponseParser
            // or one without a Type constructor fails here with IllegalStateException; RxHttp's
            // generated code calls that constructor directly and would not compile.
            return asParser((Parser<T>) Class.forName(RESPONSE_PARSER).getConstructor(Type.class).newInstance(type));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
