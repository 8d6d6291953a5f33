/*
 * Assembles the app's main OkHttp client once and hands it to RequestFactory. The constructor
 * first loads the app's CA certificates into static SSL state, because configureClient reads that
 * state while newBaseBuilder runs. It then installs SNI host mapping, starts watching the base
 * URL, sets the process-wide RxJava error handler and passes addAuthHeader as the request
 * callback. That callback sets the Authorization header, adds common parameters and may rewrite
 * the host through applyHostOverride. createBuilder and buildWithHosts provide a separate,
 * proxy-free setup, and the instance methods delegate host checks to HttpsDnsResolver.
 */
package com.melnovio.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import account.SessionManager;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.melnovio.common.BaseApp;
import com.melnovio.common.api.host.HostService;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.api.host.NetworkStateInterceptor;
import com.melnovio.common.api.host.SniHelper;
import com.melnovio.common.app.AppSettings;

import error.ErrorInfo;

import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

import rxhttp.wrapper.param.Param;

public class HttpClientHolder {

    private static volatile HttpClientHolder instance;
    /**
     * These fields are filled by loadCertificates and are volatile so other threads see the
     * values. The builders apply them only when both are non-null; otherwise OkHttp's default
     * trust stays in place.
     */
    private static volatile SSLSocketFactory sslSocketFactory;
    private static volatile X509TrustManager trustManager;

    private HttpClientHolder(Context context) {
        // This must run before newBaseBuilder, which reads the static socket factory and trust
        // manager.
        loadCertificates();
        OkHttpClient.Builder mainBuilder = newBaseBuilder();
        HostService hostService = HttpsDnsResolver.INSTANCE;
        // The main client's host mapping comes from HttpsDnsResolver.INSTANCE through its mapHost
        // method.
        SniHelper.install(mainBuilder, hostService::mapHost);
        Runnable observeBaseUrl = () -> BaseUrlManager.getBaseUrlLiveData()
                .observeForever(baseUrl -> applyHost(baseUrl));
        // The observer is registered on the main thread. If the constructor runs elsewhere,
        // registration is posted and may happen after the constructor returns. After that, each
        // base URL change reaches applyHost.
        if (Looper.myLooper() == Looper.getMainLooper()) observeBaseUrl.run();
        else new Handler(Looper.getMainLooper()).post(observeBaseUrl);
        // This handler applies to the whole process: RxJava errors with no other destination go to
        // ErrorConsumer.
        RxJavaPlugins.setErrorHandler(new ErrorConsumer());
        CommonParams commonParams = new CommonParams();
        // The size argument is 50 * 1024 * 1024 = 52,428,800. The long literals keep the
        // multiplication in long arithmetic.
        RequestFactory.init(mainBuilder.build(), BaseUrlManager.getHost(), 50L * 1024L * 1024L, request -> addAuthHeader(commonParams, request));
        hostService.flush();
    }

    private static Param<?> applyHostOverride(Param<?> operation) {
        if (operation == null) return null;
        try {
            String url = operation.getSimpleUrl();
            if (url == null) return operation;
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) return operation;
            if (HttpsDnsResolver.INSTANCE.shouldUseHost(parsed)) {
                operation.setUrl(parsed.newBuilder().host(BaseUrlManager.getHost()).port(HttpUrl.defaultPort(parsed.scheme())).build().toString());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return operation;
    }

    /**
     * The context is passed to the constructor only on the first call; later calls ignore it.
     */
    public static HttpClientHolder getInstance(Context context) {
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns a new single-spec list on each call. It matches the spec DnsManager builds.
     */
    private static List<ConnectionSpec> buildTlsSpecs() {
        return Collections.singletonList(new ConnectionSpec
                .Builder(ConnectionSpec.COMPATIBLE_TLS)
                .supportsTlsExtensions(true)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                ).build());
    }

    /**
     * Builds a trust store holding only the certificates read from BaseApp.openConfigStream, with
     * aliases "0", "1" and so on in stream order, and derives a TLS SSLContext from it. Any
     * exception, including the IllegalStateException below, is only logged, and the static fields
     * are left as they were.
     */
    private static void loadCertificates() {
        try (InputStream stream = BaseApp.openConfigStream()) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore. Without it, setCertificateEntry
            // throws on an uninitialized store.
            keyStore.load(null, null);
            Collection<? extends Certificate> certificates = factory.generateCertificates(stream);
            int index = 0;
            for (Certificate cert : certificates) {
                keyStore.setCertificateEntry(String.valueOf(index), cert);
                index++;
            }
            LogUtils.i("ca size = " + certificates.size());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // The code expects exactly one X509TrustManager. Any other result throws, and the
            // catch below logs it.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            } else {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
                sslSocketFactory = sslContext.getSocketFactory();
                // This is the same DeviceInfo.alwaysTrue() switch used in DnsManager. When it
                // returns false, sockets are wrapped so they use TlsSocketFactory's protocol list.
                if(!DeviceInfo.alwaysTrue()){
                    LogUtils.i("set TLSSocketFactory");
                    sslSocketFactory = new TlsSocketFactory(sslSocketFactory);
                }
                trustManager = (X509TrustManager) trustManagers[0];
                LogUtils.i("trustManagers size " + trustManagers.length );
            }
        } catch (Exception exception) {
            LogUtils.e((new StringBuilder()).append("CertificateException => ").append(exception).toString());
        }
    }

    /**
     * The pool has no core threads and at most 64 threads, and idle threads end after 10 s. The
     * SynchronousQueue hands each task straight to a thread instead of queueing it. The dispatcher
     * lets 30 calls run at once, 10 per host, and holds the rest in its own queue. That keeps use
     * below the 64-thread limit.
     */
    private static OkHttpClient.Builder configureDispatcher(@Nullable String namePrefix, OkHttpClient.Builder builder) {
        namePrefix = namePrefix != null ? namePrefix : "OkHttp Dispatcher";
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 64,
                10L, TimeUnit.SECONDS,
                new SynchronousQueue(),
                Util.threadFactory(namePrefix, false));
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequestsPerHost(10);
        dispatcher.setMaxRequests(30);
        builder.dispatcher(dispatcher);

        return builder;
    }

    /**
     * Interceptors run in the order they are added, so logging wraps error reporting and the
     * network-state check. The pool keeps up to 5 idle connections for 2 minutes. Connect, read
     * and write timeouts are each 10 s.
     */
    private static OkHttpClient.Builder configureClient(OkHttpClient.Builder builder) {

        LoggingInterceptor loggingInterceptor = new LoggingInterceptor(obj -> logHttp(obj));
        loggingInterceptor.setLevel(3);
        // isLogPath flags requests whose path starts with /api/2/log for the logging filter.
        loggingInterceptor.addFilter((uri, path) -> isLogPath(uri, path));
        OkHttpClient.Builder hostBuilder = builder
                .addInterceptor(loggingInterceptor)
                .addInterceptor(ErrorReportingInterceptor.interceptor)
                .addInterceptor(new NetworkStateInterceptor())
                .dns(DnsManager.getInstance().buildDns())
                .connectionSpecs(buildTlsSpecs())
                .connectionPool(new ConnectionPool(5, 2L, TimeUnit.MINUTES))
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .eventListenerFactory(ResourceIds.eventListenerFactory);

        // The custom trust from loadCertificates is applied only when it set both values.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        return builder;
    }

    /**
     * Built like configureDispatcher, except idle threads end after 5 s and only 3 calls per host
     * run at once.
     */
    private static OkHttpClient.Builder configureIdleDispatcher(@Nullable String namePrefix, OkHttpClient.Builder builder) {
        namePrefix = namePrefix != null ? namePrefix : "OkHttp Dispatcher";
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 64, 5L, TimeUnit.SECONDS, new SynchronousQueue(), Util.threadFactory(namePrefix, false));
        executor.allowCoreThreadTimeOut(true);

        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequestsPerHost(3);
        dispatcher.setMaxRequests(30);
        builder.dispatcher(dispatcher);

        return builder;
    }

    private static void logHttp(String log) {
        LogUtils.iFormat("Http", log,true);
    }

    /**
     * Connects directly, ignoring any proxy. The TLS spec and custom trust are reused, but no
     * interceptors, DNS or timeouts are added, so those stay at OkHttp's defaults.
     */
    private static OkHttpClient.Builder configureNoProxy(OkHttpClient.Builder builder) {
        builder.proxy(Proxy.NO_PROXY);
        builder.connectionSpecs(buildTlsSpecs());
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        return builder;
    }

    /**
     * Sets Authorization to the access token as it is. GET requests get the common params as query
     * parameters. Other methods have them merged into the URL by CommonParams, not into the body.
     * Both paths then go through applyHostOverride.
     */
    private static Param<?> addAuthHeader(CommonParams commonParams, Param<?> operation) throws Exception {
        operation.setHeader("Authorization", SessionManager.getInstance().getAccessToken());
        if (operation.getMethod().isGet())
            return applyHostOverride(operation.addAllQuery(commonParams.getCommonParams()));
        else
            return applyHostOverride(operation.setUrl(commonParams.addCommonParams(operation.getHttpUrl()).uri().toString()));
    }

    /**
     * Pairs with createBuilder. It installs host mapping through SniHelper.installPlugin, a
     * different entry point from the install used for the main client, and then builds the client.
     */
    public static OkHttpClient buildWithHosts(HostService hostService, OkHttpClient.Builder builder) {
        SniHelper.installPlugin(builder, hostService::mapHost);
        return builder.build();
    }

    private static void applyHost(String baseUrl) {
        if (!TextUtils.isEmpty(baseUrl)) {
            HttpUrl url = HttpUrl.parse(baseUrl);
            if (url != null) {
                SniHelper.notifyHostChanged(url.host());
            }
        }
    }

    /**
     * If logging throws, the exception is rethrown unchanged, checked ones included, even though
     * this method declares none.
     */
    public static void onGlobalError(ErrorInfo errorInfo) {
        try {
            logGlobalError(errorInfo);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * App info is refreshed only when the flag is true. A null Boolean would throw
     * NullPointerException on unboxing.
     */
    private static void handleLogout(Boolean isChanged) throws Exception {
        if (isChanged) {
            AppSettings.getInstance().refreshAppInfo();
        }
    }

    private static OkHttpClient.Builder newBaseBuilder() {
        return configureDispatcher(null, configureClient(new OkHttpClient.Builder()));

    }

    public static OkHttpClient.Builder createBuilder(String namePrefix) {
        return configureIdleDispatcher(namePrefix, configureNoProxy(new OkHttpClient.Builder()));
    }

    /**
     * This is a plain prefix match on the URI path, so /api/2/logs also matches.
     */
    private static boolean isLogPath(URI uri, String path) throws Exception {
        return uri.getPath().startsWith("/api/2/log");
    }

    private static void logGlobalError(ErrorInfo errorInfo)throws Exception {
        LogUtils.d("Global Error " + errorInfo.getErrorMsg());
    }

    /**
     * Passes on HttpsDnsResolver's readiness result. When the result is true, app info is
     * refreshed before the value reaches downstream.
     */
    public Single<Boolean> observeLogout(){
        return HttpsDnsResolver.INSTANCE.observeReady().doOnSuccess(b -> handleLogout(b));
    }

    public void reportError(Throwable throwable) {
        HttpsDnsResolver.INSTANCE.onError(throwable);
    }

    public void startHostChecks() {
        HttpsDnsResolver.INSTANCE.initialize();
    }

    public void stopHostChecks() {
        HttpsDnsResolver.INSTANCE.refresh();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type exists only so callers can write throw rethrow(e).
        throw (T) thrown;
    }
}
