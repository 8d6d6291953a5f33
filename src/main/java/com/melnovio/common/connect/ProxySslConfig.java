package com.melnovio.common.connect;

import com.melnovio.common.app.AppSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * 描述: OkHttp配置应用的信任链、SOCKS代理
 */
public class ProxySslConfig {

    /**
     * Delegates to the JVM-wide default verifier, so hostname checks match HttpsURLConnection.
     */
    private static final HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHost(hostname, session);

    /**
     * Must stay above the static block: static initializers run in source order, and the block
     * passes this value to sslContext.init, which would otherwise get null.
     */
    private final static X509TrustManager trustManager = createTrustManager();

    private static SSLContext sslContext;

    static {
        // Failures here are only printed, so sslContext is left null or uninitialized and
        // applyProxy then fails when it asks for the socket factory.
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
            // A null key manager array means no client certificate is offered.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore loads the system default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        // Reached when no X509 manager exists or the factory threw; thrown during class
        // initialization, it surfaces as ExceptionInInitializerError.
        throw new IllegalStateException("No X509TrustManager available");
    }

    private static boolean verifyHost(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * 应用证书信任链和代理
     */
    public static OkHttpClient.Builder applyProxy(OkHttpClient.Builder builder) {
        // The port is read once, so a later change to the setting affects only builders configured
        // afterwards.
        int port = AppSettings.getInstance().getVpnLocalPort();
        // Each call returns a fresh supplier and is never null on this path, so the factories'
        // direct-socket branches are not taken.
        ProxySource proxySource = () -> createProxySupplier(port);
        return builder.sslSocketFactory(new ProxySslSocketFactory(proxySource, sslContext.getSocketFactory()), trustManager)
                .socketFactory(new ProxySocketFactory(proxySource))
                .hostnameVerifier(hostnameVerifier);
    }


    private static ProxySupplier createProxySupplier(int port) {
        return () -> createSocksProxy(port);
    }

    private static Proxy createSocksProxy(int port) {
        // createUnresolved keeps the loopback literal without doing a name lookup.
        return new Proxy(Proxy.Type.SOCKS,
                InetSocketAddress.createUnresolved("127.0.0.1", port));
    }

    /**
     * Two steps: the source yields a supplier and the supplier yields the Proxy, both evaluated
     * each time a socket is created.
     */
    private interface ProxySource {
        ProxySupplier getProxySupplier();
    }

    private interface ProxySupplier {
        Proxy getProxy();
    }

    private static class ProxySslSocketFactory extends SSLSocketFactory {

        private final ProxySource proxySource;
        private final SSLSocketFactory delegate;

        public ProxySslSocketFactory(ProxySource proxySource, SSLSocketFactory delegate) {
            this.proxySource = proxySource;
            this.delegate = delegate;
        }

        @Override
        public Socket createSocket() throws IOException {
            ProxySupplier supplier = proxySource.getProxySupplier();
            if (supplier != null) {
                // An unconnected socket whose connect will be routed through the SOCKS proxy.
                return new Socket(supplier.getProxy());
            } else {
                return new Socket();
            }
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // Example: createSocket(host, 443) connects the raw socket through the proxy to
            // host:443, then wraps it in TLS with autoClose true, so closing the TLS socket closes
            // the raw one.
            Socket socket = createSocket();
            try {
                socket.connect(new InetSocketAddress(host, port));
                return delegate.createSocket(socket, host, port, true);
            } catch (IOException e) {
                // The raw socket is closed before rethrowing, so it does not leak when the connect
                // or wrapping fails.
                socket.close();
                throw e;
            }
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // An already connected socket is only reported on stderr and is still wrapped.
            if (s.isConnected()) {
                System.err.println("unknown sockets");
            }
            return delegate.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            Socket socket = createSocket();
            try {
                socket.connect(new InetSocketAddress(address, port));
                // The textual IP, not a name, is passed as the TLS peer host.
                return delegate.createSocket(socket, address.getHostAddress(), port, true);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket socket = createSocket();
            try {
                // Binding has to come before connect, because a connected socket can no longer be
                // bound.
                socket.bind(new InetSocketAddress(localHost, localPort));
                socket.connect(new InetSocketAddress(host, port));
                return delegate.createSocket(socket, host, port, true);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket = createSocket();
            try {
                socket.bind(new InetSocketAddress(localAddress, localPort));
                socket.connect(new InetSocketAddress(address, port));
                return delegate.createSocket(socket, address.getHostAddress(), port, true);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher lists come straight from the TLSv1.2 context's factory.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

    }

    /**
     * Creates proxied sockets the same way as the TLS factory but returns the connected raw socket
     * without TLS.
     */
    private static class ProxySocketFactory extends SocketFactory {

        private final ProxySource proxySource;

        public ProxySocketFactory(ProxySource proxySource) {
            this.proxySource = proxySource;
        }

        @Override
        public Socket createSocket() throws IOException {
            ProxySupplier supplier = proxySource.getProxySupplier();
            if (supplier != null) {
                return new Socket(supplier.getProxy());
            } else {
                return new Socket();
            }
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            Socket s = createSocket();
            try {
                s.connect(new InetSocketAddress(host, port));
                return s;
            } catch (IOException e) {
                // Closes the socket on failure and rethrows, as the TLS factory does.
                s.close();
                throw e;
            }
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket s = createSocket();
            try {
                s.connect(new InetSocketAddress(host, port));
                return s;
            } catch (IOException e) {
                s.close();
                throw e;
            }
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            Socket s = createSocket();
            try {
                s.bind(new InetSocketAddress(localHost, localPort));
                s.connect(new InetSocketAddress(host, port));
                return s;
            } catch (IOException e) {
                s.close();
                throw e;
            }
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket s = createSocket();
            try {
                s.bind(new InetSocketAddress(localHost, localPort));
                s.connect(new InetSocketAddress(host, port));
                return s;
            } catch (IOException e) {
                s.close();
                throw e;
            }
        }

    }


}
