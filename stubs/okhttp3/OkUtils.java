// Stand-in for the okhttp3.OkUtils helper the code imports (no OkHttp release has it): access to
// OkHttp 3.14.9 package-private state, error classification and the address a call connected to.
package okhttp3;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.connection.Transmitter;

public final class OkUtils {

    /** Error types of detectErrorType; TYPE_ANSWERED means the server was reached. */
    public static final int TYPE_NONE = 0, TYPE_ANSWERED = 1, TYPE_DNS = 2, TYPE_CONNECT = 3, TYPE_TIMEOUT = 4, TYPE_TLS = 5;

    private static final Map<Call, InetSocketAddress> ADDRESSES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Records the address each call's connection goes to. */
    public static final EventListener.Factory ADDRESS_RECORDER = call -> new EventListener() {
        @Override
        public void connectionAcquired(Call c, Connection connection) {
            ADDRESSES.put(c, connection.route().socketAddress());
        }
    };

    private OkUtils() {
    }

    public static InetSocketAddress getLastAddress(Call call) {
        return call == null ? null : ADDRESSES.get(call);
    }

    /** Records the address of the connection call holds now (an open response keeps it). */
    public static void recordAddress(Call call) {
        try {
            Field f = RealCall.class.getDeclaredField("transmitter");
            f.setAccessible(true);
            Transmitter transmitter = (Transmitter) f.get(call);
            if (transmitter != null && transmitter.connection != null) {
                ADDRESSES.put(call, transmitter.connection.route().socketAddress());
            }
        } catch (ReflectiveOperationException | ClassCastException ignored) {
        }
    }

    public static int detectErrorType(Object request, Throwable error) {
        if (error == null) return TYPE_NONE;
        if (error instanceof UnknownHostException) return TYPE_DNS;
        if (error instanceof InterruptedIOException) return TYPE_TIMEOUT;
        if (error instanceof SocketException) return TYPE_CONNECT;
        if (error instanceof SSLException) return TYPE_TLS;
        return TYPE_ANSWERED;
    }

    public static SSLSocketFactory getSSLSocketFactory(OkHttpClient.Builder builder) {
        return builder.sslSocketFactory;
    }

    /** Replaces the socket factory but keeps the certificate chain cleaner already set. */
    public static void setSSLSocketFactoryOnly(OkHttpClient.Builder builder, SSLSocketFactory factory) {
        builder.sslSocketFactory = factory;
    }

    public static OkHttpClient getClient(Interceptor.Chain chain) {
        Call call = chain.call();
        return call instanceof RealCall ? ((RealCall) call).client : null;
    }

    public static Dns getDns(OkHttpClient client) {
        return client.dns();
    }

    public static void setDns(OkHttpClient client, Dns dns) {
        try {
            Field f = OkHttpClient.class.getDeclaredField("dns");
            f.setAccessible(true);
            f.set(client, dns);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
