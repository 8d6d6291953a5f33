// Stand-in for the okhttp3.OkPlugin hooks the code imports (no OkHttp release has them). Stock
// OkHttp 3.14.9 offers only the Dns hook: the TLS-extension and Address-creation hooks report
// themselves unsupported, so callers take the Dns path.
package okhttp3;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

public final class OkPlugin {

    public interface ISni {
        String getServerName(String host);
    }

    public interface ITlsExtensionV0 {
        void invokeOriginalTlsExtensions(SSLSocket socket, String hostname, List<Protocol> protocols) throws IOException;
    }

    public interface TlsExtension {
        void configure(ITlsExtensionV0 original, SSLSocket socket, String serverName, List<Protocol> protocols) throws IOException;
    }

    public interface DnsInterceptor {
        Dns intercept(String host, int port, Dns delegate);
    }

    public interface AddressFactory {
        Address create(String host, int port, Dns dns, SocketFactory socketFactory, SSLSocketFactory sslSocketFactory,
                       HostnameVerifier hostnameVerifier, CertificatePinner certificatePinner, Authenticator proxyAuthenticator,
                       Proxy proxy, List<Protocol> protocols, List<ConnectionSpec> connectionSpecs, ProxySelector proxySelector);
    }

    private final OkHttpClient.Builder builder;
    private final ISni sni;
    private boolean interceptHost;

    private OkPlugin(OkHttpClient.Builder builder, ISni sni) {
        this.builder = builder;
        this.sni = sni;
    }

    /** The hooks for builder; sni maps a host to its TLS server name (used by the callers' hooks). */
    public static OkPlugin get(OkHttpClient.Builder builder, ISni sni) {
        return new OkPlugin(builder, sni);
    }

    /**
     * Lookups of a host go through the interceptor set by setInterceptDns, and a host's certificate
     * is checked against the server name sni gives for it (an API host's IP against the API host).
     */
    public void openInterceptHostToSniServerName() {
        interceptHost = true;
        builder.hostnameVerifier((host, session) -> OkHostnameVerifier.INSTANCE.verify(sni.getServerName(host), session));
    }

    public boolean isAddressCreationHijack() {
        return false;
    }

    /** Wraps the builder's Dns: each lookup asks interceptor which Dns answers for that host. */
    public void setInterceptDns(DnsInterceptor interceptor) {
        Dns delegate = builder.dns;
        builder.dns(host -> (interceptHost ? interceptor.intercept(host, -1, delegate) : delegate).lookup(host));
    }

    /** Not offered by stock OkHttp (see isAddressCreationHijack). */
    public void setOnCreateAddress(AddressFactory factory) {
        throw new UnsupportedOperationException("address creation hook");
    }

    /** Stock OkHttp has no TLS-extension hook: returns false. */
    public boolean setTlsExtension(TlsExtension extension) {
        return false;
    }
}
