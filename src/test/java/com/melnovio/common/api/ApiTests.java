package com.melnovio.common.api;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.melnovio.common.app.AppSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import account.SessionManager;
import server.StandInServer;

/** Shared steps of the api tests: local servers on loopback addresses, a start with the API host down. */
final class ApiTests {
    private ApiTests() {
    }

    /** Plain HTTP on 127.0.0.1, an ephemeral port. */
    static HttpServer http(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * HTTPS on a loopback address and port (0: an ephemeral one) with the stand-in server's key (stubs/server/standin.p12),
     * whose CA is the one the app's client trusts (asset config.txt).
     */
    static HttpsServer https(String address, int port, HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.dir", "stubs/server") + "/standin.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** An API host at a loopback address answering /api/1/ip after delayMs (404 to the rest); hits counts the probes. */
    static HttpsServer ipHost(String address, int port, AtomicInteger hits, long delayMs) throws Exception {
        return https(address, port, exchange -> {
            if (exchange.getRequestURI().getPath().equals("/api/1/ip")) {
                hits.incrementAndGet();
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {
                }
                sendJson(exchange, "{\"code\":0,\"status\":\"ok\",\"ip\":\"203.0.113.9\",\"country_code\":\"US\"}");
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    /**
     * Launches the app to its main screen while the API host is down: the stand-in serves HTTPS only
     * at standinPorts (see StandInServer). upMillis: the device has been up that long, as the app's
     * 10 s limits on host tests count from boot.
     */
    static ColorMainActivity launchWithApiHostDown(AppLauncher launcher, String standinPorts, long upMillis) throws Exception {
        System.setProperty("standin.ports", standinPorts);
        StandInServer.start();
        AppSettings.getInstance().saveGuideShown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(upMillis));
        return (ColorMainActivity) launcher.launch();
    }

    /** The user taps connect: the device signs in and the connect call reaches the stand-in. */
    static void connectGoesThrough(AppLauncher launcher, ColorMainActivity main) throws InterruptedException {
        AppLauncher.pressConnect(main);
        AppLauncher.waitFor(launcher, () -> StandInServer.record().contains("POST /api/2/line/connectmultiple"), 30000);
        assertNotEquals(0, SessionManager.getInstance().getUserId());
    }
}
