package com.melnovio.common.api;

import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default TLS socket factory.
 */
public final class SslHelper {

    private SslHelper() {
    }

    public static SSLSocketFactory getSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
