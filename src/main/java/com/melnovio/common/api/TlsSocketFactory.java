/*
 * Wraps another SSLSocketFactory so that each SSL socket it returns is limited to TLSv1, TLSv1.1
 * and TLSv1.2. Each createSocket overload delegates to the wrapped factory and then sets the
 * enabled protocols if the result is an SSLSocket. The cipher-suite queries pass straight through.
 * DnsManager and HttpClientHolder use it when DeviceInfo.alwaysTrue() returns false.
 */
package com.melnovio.common.api;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    /**
     * This array is shared by all instances and is set once in the static initializer.
     */
    private static String[] enabledProtocols;

    private static final X509TrustManager trustAllManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    };

    static {
        if (Build.VERSION.SDK_INT >= 26) {
            enabledProtocols = new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"};
        } else {
            enabledProtocols = new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"};
        }
    }

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * A socket that is not an SSLSocket is returned untouched. setEnabledProtocols throws
     * IllegalArgumentException if the platform does not support one of the names.
     */
    private static void enableTlsProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
        }
    }

    /**
     * Layered form: wraps the already-connected socket s in TLS for the given host and port.
     * autoClose decides whether closing the TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        enableTlsProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        enableTlsProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        enableTlsProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        enableTlsProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        enableTlsProtocols(socket);
        return socket;
    }

    /**
     * The socket is still unconnected here, so the protocol list is in place before any handshake.
     */
    @Override
    public Socket createSocket() throws IOException {
        Socket socket = delegate.createSocket();
        enableTlsProtocols(socket);
        return socket;
    }

    /**
     * Only protocols are restricted; cipher suites are whatever the delegate offers.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

}
