/*
 * Replaces the plain TCP connect with a TLS socket whose trust comes from a BKS keystore loaded
 * from an Android raw resource. openSocket builds a trust manager from that keystore, creates the
 * socket and runs the handshake, then checks the host name against the session; the inherited read
 * and write loops run unchanged on the result. setKeystore must be called before connect, because
 * openSocket reads both the resource id and the password.
 */
package com.melnovio.common.line.socket;

import android.content.Context;

import com.tordevio.core.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketClient extends TcpSocketClient {


	private static final String TLS_PROTOCOL = "TLS";
	private static final String X509_ALGORITHM = "X509";
	private static final String BKS_KEYSTORE_TYPE = "BKS";

	private int keystoreResId;
	private String keystorePassword;

	public SslSocketClient(String host, int port, int soTimeout) {
		super(host, port, soTimeout);
	}

	public SslSocketClient(String host, int port, int soTimeout, SocketListener listener) {
		super(host, port, soTimeout, listener);
	}

	@Override
	protected void openSocket(Context context) {
		try {
			SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(X509_ALGORITHM);
			KeyStore keyStore = null;

			try {
				keyStore = KeyStore.getInstance(BKS_KEYSTORE_TYPE);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

			// If the BKS type is unavailable, trustManagerFactory.init(null) below falls back to
			// the platform's default trust store.
			if (keyStore != null) {
				InputStream keystoreStream = context.getResources().openRawResource(keystoreResId);
				try {
					keyStore.load(keystoreStream, keystorePassword.toCharArray());
				} finally {
					keystoreStream.close();
				}
			}

			trustManagerFactory.init(keyStore);
			// No key managers are given, so the client presents no certificate of its own; only
			// trust in the server is configured.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

			// This connects without a timeout and reads with the constructor's soTimeout. Failures
			// are printed and the socket is closed here; the caller then finds the socket missing
			// and reports connFaild.
			socket = sslContext.getSocketFactory().createSocket(host, port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(soTimeout);
			((SSLSocket) socket).startHandshake();
			// The handshake does not check the host name, so the default HTTPS verifier compares
			// host with the server certificate; a mismatch is thrown as an IOException and lands
			// in the catch below.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession()))
				throw new SSLPeerUnverifiedException("Host name mismatch: " + host);

		} catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException | KeyManagementException e) {
			e.printStackTrace();
			IoUtils.closeQuietly(socket);
			socket = null;
		}
	}

	public void setKeystore(int resId, String password) {
		this.keystoreResId = resId;
		this.keystorePassword = password;
	}

}
