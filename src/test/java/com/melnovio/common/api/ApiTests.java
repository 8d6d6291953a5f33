package com.melnovio.common.api;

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
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.StandInServer;

/** Shared steps of the api tests: local servers on 127.0.0.1 and waiting on the main looper. */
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
     * HTTPS on 127.0.0.1, an ephemeral port, with the stand-in server's key (stubs/server/standin.p12),
     * whose CA is the one the app's client trusts (asset config.txt).
     */
    static HttpsServer https(HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.dir", "stubs/server") + "/standin.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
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

    /** An API host answering /api/1/ip after delayMs (404 to the rest); hits counts the probes. */
    static HttpsServer ipHost(AtomicInteger hits, long delayMs) throws Exception {
        return https(exchange -> {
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

    /** No API host answers: the stand-in server is stopped, also one that an earlier sandbox left running. */
    static void stopApiServers() {
        Object other = System.getProperties().get(StandInServer.class.getName());
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        StandInServer.stop();
    }
}
