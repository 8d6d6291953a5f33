/*
 * TLS client that replaces only connect, inheriting the reading, writing and closing of
 * BaseSocketClient. connect builds a trust store from a BKS raw resource named by setCertificate,
 * opens an SSL socket, completes the handshake and checks the host name. setCertificate must be
 * called before connectAsync, because a null keyPassword makes connect throw, which is reported
 * through connFaild.
 */
package com.tordevio.core.net.socket;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketClient extends BaseSocketClient {
    private static final String TRUST_ALGORITHM = "X509";
    private static final String KEYSTORE_TYPE = "BKS";
    private static final String TLS_PROTOCOL = "TLS";
    private int certResId;
    private String keyPassword;

    public SslSocketClient(String host, int port, int timeout) {
        super(host, port, timeout);
    }

    public SslSocketClient(String host, int port, int timeout, SocketListener listener) {
        super(host, port, timeout, listener);
    }

    @Override
    protected void connect(Context appCtx) throws Exception {
        SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);
        TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TRUST_ALGORITHM);
        KeyStore trustStore = KeyStore.getInstance(KEYSTORE_TYPE);
        // certResId stays 0 unless setCertificate has been called.
        InputStream trustStream = appCtx.getResources().openRawResource(certResId);
        try {
            trustStore.load(trustStream, keyPassword.toCharArray());
        } finally {
            trustStream.close();
        }
        trustManager.init(trustStore);
        // No key managers are given, so no client certificate is sent; only server chains that
        // validate against the loaded trust store pass.
        sslContext.init(null, trustManager.getTrustManagers(), null);
        // This call connects without a connect timeout; soTimeout is applied afterwards as the
        // read timeout.
        socket = sslContext.getSocketFactory().createSocket(host, port);

        socket.setReceiveBufferSize(receiveBufferSize);
        // Blocked reads in readLoop now throw after soTimeout milliseconds, and readLoop reports
        // that through connFaild.
        socket.setSoTimeout(soTimeout);
        ((SSLSocket) socket).startHandshake();
        // A plain SSLSocket handshake does not check the host name, so it is checked here; on a
        // mismatch the socket is closed and the exception reaches connectAsync, which reports
        // connFaild.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
        }
    }


    public void setCertificate(int certResId, String keyPassword) {
        this.certResId = certResId;
        this.keyPassword = keyPassword;
    }
}
