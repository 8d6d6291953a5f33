/*
 * Makes OkHttp connections present a server name chosen by an ISni provider, which maps each URL
 * host through getServerName. install first wraps the builder's SSLSocketFactory on API 24 and
 * above so new sockets carry the mapped SNI. If the plugin accepts a TLS-extension hook, install
 * then adds SniInterceptor; otherwise installSni wraps DNS in SniDns, either through a DNS hook or
 * an address-creation hook. installHostTracking takes another route: it rewrites request URLs to
 * the mapped host and registers a DnsRedirector so lookups of that mapped name resolve the
 * original host. Its generation counter advances when notifyHostChanged reports a different host.
 * changeListener is static, so the last install or installHostTracking call decides who hears host
 * changes.
 */
package com.melnovio.common.api.host;

import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Address;
import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.OkPlugin;
import okhttp3.OkUtils;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class SniHelper {
    /**
     * Set only by installHostTracking and cleared by install, so a tracking client must be set up
     * after any install call.
     */
    @Nullable
    private static volatile HostChangeListener changeListener;

    private static void installSni(OkPlugin plugin, OkPlugin.ISni sniProvider) {
        plugin.openInterceptHostToSniServerName();
        // One of two routes is taken. Both wrap DNS only when the provider maps the host to a
        // different name.
        if (!plugin.isAddressCreationHijack()) {
            plugin.setInterceptDns((targetSNIServerName, port, delegate) ->
                    SniHelper.wrapDns(sniProvider, targetSNIServerName, port, delegate));
        } else {
            plugin.setOnCreateAddress((targetSNIServerName, port, delegate, socketFactory, sslSocketFactory, hostnameVerifier, certificatePinner, proxyAuthenticator, proxy, protocols, connectionSpecs, proxySelector) ->
                    SniHelper.createAddress(sniProvider, targetSNIServerName, port, delegate, socketFactory, sslSocketFactory, hostnameVerifier, certificatePinner, proxyAuthenticator, proxy, protocols, connectionSpecs, proxySelector));
        }
    }

    private static void applySniExtension(OkPlugin.ISni sniProvider, OkPlugin.ITlsExtensionV0 extension, SSLSocket socket, String targetSNIServerName, List protocols) throws IOException {
        String serverName = sniProvider.getServerName(targetSNIServerName);
        // The original extensions run with the mapped name, so the handshake uses that name rather
        // than the URL host.
        extension.invokeOriginalTlsExtensions(socket, serverName, protocols);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setSniHostName leaves existing server names untouched, so this explicit call only
            // fills in SNI when none is set yet.
            if (!TextUtils.equals(targetSNIServerName, serverName)) {
                setSniHostName(socket, serverName);
            }
        }
    }

    private static void updateLastHost(AtomicReference<String> lastHost, AtomicInteger generation, String tag) {
        // getAndSet stores the new tag and returns the old one in a single atomic step. An
        // unchanged host leaves the generation alone; for example, going from "a" to "b" moves it
        // from Integer.MIN_VALUE to Integer.MIN_VALUE + 1.
        if (TextUtils.equals(lastHost.getAndSet(tag), tag)) {
            return;
        }
        generation.updateAndGet(SniHelper::nextCounter);
    }

    public static void install(OkHttpClient.Builder builder, OkPlugin.ISni sniProvider) {
        // Clearing first means a listener from an earlier installHostTracking call stops receiving
        // notifications.
        changeListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLSocketFactory factory = OkUtils.getSSLSocketFactory(builder);
            // Without a configured factory there is nothing to wrap, and the handshake hook below
            // is the only SNI path.
            if (factory != null) {
                OkUtils.setSSLSocketFactoryOnly(builder, wrapSocketFactory(factory, sniProvider));
            }
        }
        OkPlugin plugin = OkPlugin.get(builder, sniProvider);
        boolean isSSLExtension = plugin.setTlsExtension((tls, socket, serverName, protocols) ->
                applySniExtension(sniProvider, tls, socket, serverName, protocols));
        // The return value of setTlsExtension picks the path: true adds the header interceptor and
        // verifier, false falls back to DNS redirection.
        if (isSSLExtension) {
            SniInterceptor.install(builder, sniProvider);
        } else {
            installSni(plugin, sniProvider);
        }
    }

    public static void notifyHostChanged(String host) {
        // Copying the volatile field once keeps the null check and the call on the same listener
        // even if install clears it meanwhile.
        HostChangeListener listener = changeListener;
        if (listener != null) {
            listener.onHostChanged(host);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void setSniHostName(SSLSocket sslSocket, String serverName) {
        // An empty name would be an invalid SNI host, so the socket is left as it is.
        if (TextUtils.isEmpty(serverName)) {
            return;
        }
        SSLParameters parameters = sslSocket.getSSLParameters();
        if (parameters == null) {
            parameters = new SSLParameters();
        }
        List<SNIServerName> sniServerNames = parameters.getServerNames();
        sniServerNames = sniServerNames == null ? new ArrayList<>() : sniServerNames;
        // Names already on the socket, for example from the delegate factory, are kept rather than
        // replaced.
        if (!sniServerNames.isEmpty()) {
            return;
        }
        sniServerNames.add(new SNIHostName(serverName));
        parameters.setServerNames(sniServerNames);
        // The parameters must be set back on the socket; changing the returned copy alone has no
        // effect.
        sslSocket.setSSLParameters(parameters);
    }

    private static Response rewriteRequest(OkPlugin.ISni sniProvider, AtomicInteger generation, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String host = httpUrl.host();
        // Each request is mapped separately, so different hosts can map to different names within
        // one client.
        String sniHost = sniProvider.getServerName(host);
        if (!TextUtils.equals(host, sniHost)) {
            // The redirect is registered before the request proceeds, so the later lookup of
            // sniHost finds it. A null client makes install return without a redirect.
            DnsRedirector.install(OkUtils.getClient(chain), host, sniHost, generation.get());
            // The URL keeps its scheme, port and path; only the host is swapped for the mapped
            // name.
            httpUrl = httpUrl.newBuilder().host(sniHost).build();
            request = request.newBuilder().url(httpUrl).build();
        }
        return chain.proceed(request);
    }

    public static void installHostTracking(OkHttpClient.Builder builder, OkPlugin.ISni sniProvider) {
        // Starts at the lowest int, so the first host change yields Integer.MIN_VALUE + 1, and
        // nextCounter wraps it back after Integer.MAX_VALUE.
        AtomicInteger generation = new AtomicInteger(Integer.MIN_VALUE);
        AtomicReference<String> lastHost = new AtomicReference<>();
        // The listener captures this builder's counter and last host; a later call replaces it
        // with a new pair.
        changeListener = host -> updateLastHost(lastHost, generation, host);
        builder.addInterceptor(chain -> rewriteRequest(sniProvider, generation, chain));
    }

    private static Dns wrapDns(OkPlugin.ISni sniProvider, String targetSNIServerName, int port, Dns delegate) {
        String sniHost = sniProvider.getServerName(targetSNIServerName);
        if (!TextUtils.equals(targetSNIServerName, sniHost)) {
            // Lookups of the mapped name resolve the original target; a host that maps to itself
            // keeps the plain delegate.
            return new SniDns(sniHost, targetSNIServerName, delegate);
        }
        return delegate;
    }

    private static Address createAddress(OkPlugin.ISni sniProvider, String targetSNIServerName,
                                         int port, Dns delegate, SocketFactory socketFactory,
                                         SSLSocketFactory sslSocketFactory,
                                         HostnameVerifier hostnameVerifier,
                                         CertificatePinner certificatePinner,
                                         Authenticator proxyAuthenticator, Proxy proxy,
                                         List<Protocol> protocols, List<ConnectionSpec> connectionSpecs,
                                         ProxySelector proxySelector) {
        String sniHost = sniProvider.getServerName(targetSNIServerName);
        if (!TextUtils.equals(targetSNIServerName, sniHost)) {
            delegate = new SniDns(sniHost, targetSNIServerName, delegate);
        }
        // The Address keeps the original host name; only its DNS is swapped, so connection pooling
        // and verification still see the URL host.
        return new Address(targetSNIServerName, port, delegate, socketFactory, sslSocketFactory,
                hostnameVerifier, certificatePinner, proxyAuthenticator, proxy,
                protocols, connectionSpecs, proxySelector);
    }

    public static void installPlugin(OkHttpClient.Builder builder, OkPlugin.ISni sniProvider) {
        // Goes straight to DNS redirection, without wrapping the socket factory or clearing
        // changeListener as install does.
        OkPlugin plugin = OkPlugin.get(builder, sniProvider);
        installSni(plugin, sniProvider);
    }

    private static int nextCounter(int value) {
        // Wraps to Integer.MIN_VALUE instead of overflowing, so the counter keeps cycling through
        // every int value.
        if (value < Integer.MAX_VALUE) {
            return value + 1;
        }
        return Integer.MIN_VALUE;
    }

    public interface HostChangeListener {
        void onHostChanged(String host);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static SSLSocketFactory wrapSocketFactory(SSLSocketFactory factory, OkPlugin.ISni sniProvider) {
        return new SniSocketFactory(factory) {
            @Override
            protected SSLSocket configureSocket(String host, SSLSocket socket) throws IOException {
                String sniHost = sniProvider.getServerName(host);
                // SNI is set before the base configureSocket runs and only when the mapping
                // differs, so unmapped hosts keep the delegate's default.
                if (!TextUtils.equals(host, sniHost)) {
                    setSniHostName(socket, sniHost);
                }
                return super.configureSocket(host, socket);
            }
        };
    }

    /**
     * The redirect map is shared by every instance derived through withGeneration, so redirects
     * from earlier generations stay in force.
     */
    private static class DnsRedirector implements Dns {
        private final int generation;
        private final Dns delegate;
        private final Map<String, String> redirects;

        public DnsRedirector(int generation, Dns delegate) {
            // Uses a synchronized map because interceptor threads add redirects while connection
            // threads look them up.
            this(generation, delegate, Collections.synchronizedMap(new HashMap<>()));
        }

        public static void install(OkHttpClient client, String resolvedHost, String canonicalHost, int generation) {
            if (client == null) {
                return;
            }
            DnsRedirector redirector;
            Dns dns = OkUtils.getDns(client);
            // The first install wraps whatever DNS the client has. Later calls reuse the
            // redirector and replace it only when the generation has changed.
            if (!(dns instanceof DnsRedirector)) {
                redirector = new DnsRedirector(generation, dns);
                OkUtils.setDns(client, redirector);
            } else {
                redirector = (DnsRedirector) dns;
                if (redirector.getGeneration() != generation) {
                    redirector = redirector.withGeneration(generation);
                    OkUtils.setDns(client, redirector);
                }
            }
            // Keyed by the mapped name and pointing to the host that was actually requested,
            // matching the lookup below.
            redirector.addRedirect(canonicalHost, resolvedHost);
        }

        @Override
        public @NonNull
        List<InetAddress> lookup(@NonNull String host) throws UnknownHostException {
            // Example: with a redirect from the mapped name m to host h, lookup("m") asks the
            // delegate for "h", and any other name passes through unchanged.
            String value = redirects.get(host);
            if (value != null) {
                return delegate.lookup(value);
            }
            return delegate.lookup(host);
        }

        private DnsRedirector(int generation, Dns delegate, Map<String, String> redirects) {
            this.generation = generation;
            this.delegate = delegate;
            this.redirects = redirects;
        }

        public DnsRedirector withGeneration(int generation) {
            return new DnsRedirector(generation, this.delegate, this.redirects);
        }

        public int getGeneration() {
            return generation;
        }

        public void addRedirect(String from, String to) {
            redirects.put(from, to);
        }
    }

    private static class SniSocketFactory extends SSLSocketFactory {
        protected final SSLSocketFactory delegate;

        public SniSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Each overload casts the delegate's socket to SSLSocket and passes it to
            // configureSocket with the host used for the connection.
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
            return configureSocket(host, sslSocket);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port);
            return configureSocket(host, sslSocket);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
            return configureSocket(host, sslSocket);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port);
            // getHostName may do a reverse lookup when the address was built from an IP alone, and
            // that name then feeds configureSocket.
            return configureSocket(host.getHostName(), sslSocket);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            SSLSocket sslSocket = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
            return configureSocket(address.getHostName(), sslSocket);
        }

        /**
         * The base returns the socket unchanged; subclasses override this to adjust each new
         * socket.
         */
        protected SSLSocket configureSocket(String host, SSLSocket sslSocket) throws IOException {
            return sslSocket;
        }
    }

    /**
     * Forwards every lookup to a replaceable delegate, Dns.SYSTEM by default. Two instances are
     * equal when their delegates are equal.
     */
    private static class DelegatingDns implements Dns {
        private @NonNull
        Dns delegate;

        public DelegatingDns() {
            this(SYSTEM);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof DelegatingDns) {
                DelegatingDns another = (DelegatingDns) obj;
                return another.delegate.equals(this.delegate);
            }
            return false;
        }

        public DelegatingDns(@NonNull Dns dns) {
            this.delegate = dns;
        }

        public void setDelegate(@NonNull Dns delegate) {
            this.delegate = delegate;
        }

        @Override
        public @NonNull
        List<InetAddress> lookup(@NonNull String host) throws UnknownHostException {
            List<InetAddress> addresses = this.delegate.lookup(host);
            return addresses;
        }
    }

    /**
     * Pins one mapped name to the system resolution of the original name. Equality compares all
     * three fields, so identical wrappers match.
     */
    private static class SniDns implements Dns {
        private final String targetHost;
        private final String originalHost;
        private final Dns delegate;

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof SniDns) {
                SniDns another = (SniDns) obj;
                return TextUtils.equals(targetHost, another.targetHost)
                        && TextUtils.equals(originalHost, another.originalHost)
                        && Objects.equals(delegate, another.delegate);
            }
            return false;
        }

        @Override
        public @NonNull
        List<InetAddress> lookup(@NonNull String host) throws UnknownHostException {
            // Only the mapped name is rerouted. InetAddress.getByName bypasses the delegate and
            // returns a single address, and an empty original name disables the rerouting.
            if (originalHost != null && !originalHost.isEmpty() && Objects.equals(host, targetHost)) {
                InetAddress address = InetAddress.getByName(originalHost);
                return Collections.singletonList(address);
            }
            return delegate.lookup(host);
        }

        private SniDns(String targetHost, String originalHost, Dns delegate) {
            this.targetHost = targetHost;
            this.originalHost = originalHost;
            this.delegate = delegate;
        }
    }

    /**
     * Serves both as an interceptor and as the client's hostname verifier, so the header and the
     * certificate check use the same mapping.
     */
    private static class SniInterceptor implements HostnameVerifier, Interceptor {
        private final OkPlugin.ISni sniProvider;

        private SniInterceptor(OkPlugin.ISni sniProvider) {
            this.sniProvider = sniProvider;
        }

        public static void install(OkHttpClient.Builder builder, OkPlugin.ISni sniProvider) {
            SniInterceptor interceptor = new SniInterceptor(sniProvider);
            builder.addInterceptor(interceptor);
            builder.hostnameVerifier(interceptor);
        }

        @Override
        public @NonNull
        Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            if (request.url().port() == 443) {
                String host = request.url().host();
                // Only IPv4 literal URLs on port 443 get a Host header with the mapped name. Named
                // hosts and other ports are sent unchanged.
                if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                    String sniHost = sniProvider.getServerName(host);
                    request = request.newBuilder().header("HOST", sniHost).build();
                }
            }
            return chain.proceed(request);
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            String sniHost = sniProvider.getServerName(hostname);
            // The certificate is checked against the mapped name instead of the hostname that was
            // connected to.
            return OkHostnameVerifier.INSTANCE.verify(sniHost, session);
        }
    }
}
