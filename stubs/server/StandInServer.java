// Stand-in for the app's backend API server (the real one can't be reached here): HTTPS on
// 127.0.0.1, the API under /api/1 and /api/2, a DNS-over-HTTPS endpoint, the privacy and terms
// pages and the lines' detect ports.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's API. Each endpoint is one {@link Endpoint} registered with {@link #route}; to add
 * one, write its class beside this one with a static install() that calls route(path, call -> ...)
 * and add that install() to {@link #installAll}. An endpoint returns the entity (a JsonObject or any
 * object Gson writes as one); the server adds code 0 and status "ok", the envelope ResponseParser
 * reads. It throws {@link ApiError} for an error answer (code, status "error", error message).
 *
 * Where it listens (system properties, defaults in brackets): HTTPS on 127.0.0.1 at standin.ports
 * [18443,443,8443]: 18443 is the port of the product URL (R.array.product_url), 443 is where the
 * app's request hook sends its API-host calls (it sets the scheme's default port), 8443 is the port
 * of line-address hosts. An entry "address:port" listens on another loopback address, e.g.
 * "127.0.0.2:443", the API's backup end point (a Remote Config backupEndPoints entry "127.0.0.2");
 * "" serves no HTTPS. Plain HTTP at standin.httpPort [18080] (the connectivity check URL), plain
 * DNS at standin.dnsPort [18053]. The files (data.json, standin.p12, the pages privacy.html and
 * terms.html) are read from standin.dir [stubs/server].
 *
 * standin.p12 (binary PKCS12, password "standin") was made with keytool: a CA key "CN=Stand-in API
 * CA" (not kept) signed the server key "CN=127.0.0.1" (SAN ip:127.0.0.1, dns:localhost,
 * dns:standin.local). That CA certificate, encrypted with the app's AesCipher, is the app's asset
 * config.txt, the only CA the app's API client trusts.
 */
public final class StandInServer {

    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    /** An error answer: the app sees code and message. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: path without its /api/N prefix, parameters from query and body, caller. */
    public static final class Call {
        public final String method;
        public final String path;
        public final List<String> args = new ArrayList<>();
        final Map<String, String> params = new HashMap<>();
        final HttpExchange exchange;
        JsonObject json = new JsonObject();
        byte[] raw = new byte[0];

        /** The file name of a multipart upload's first file part; null when there is none. */
        public String fileName() {
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            int i = text.indexOf("filename=\"");
            int end = i < 0 ? -1 : text.indexOf('"', i + 10);
            return end < 0 ? null : text.substring(i + 10, end);
        }

        Call(HttpExchange exchange, String path) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
        }

        /** A body (JSON or form) or query parameter; null when absent. */
        public String param(String name) {
            JsonElement e = json.get(name);
            if (e != null && !e.isJsonNull()) {
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return params.get(name);
        }

        public JsonObject body() {
            return json;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String remoteIp() {
            return exchange.getRemoteAddress().getAddress().getHostAddress();
        }

        /** The account of the Authorization token; code 20001 (the app logs out) without one. */
        public Accounts.Account account() throws ApiError {
            return Accounts.byToken(header("Authorization"));
        }
    }

    static final Gson GSON = new Gson();
    private static final String KEYSTORE_PASSWORD = "standin";
    private static final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private static final Deque<String> record = new ConcurrentLinkedDeque<>();
    private static final List<HttpServer> servers = new ArrayList<>();
    /** The lines' detect ports and the plain DNS sockets. */
    private static final List<Closeable> sockets = new ArrayList<>();
    private static ExecutorService executor;
    private static Runnable stopper;
    private static FileLock portLock;
    static JsonObject data;

    private StandInServer() {
    }

    static {
        installAll();
    }

    private static void installAll() {
        Accounts.install();
        Lines.install();
        Connect.install();
        Ads.install();
        Pay.install();
        Notices.install();
        route("/ip", call -> {
            JsonObject ip = new JsonObject();
            String address = call.remoteIp();
            JsonObject countries = data.getAsJsonObject("ip_country");
            ip.addProperty("ip", address);
            ip.addProperty("country_code", countries.has(address)
                    ? countries.get(address).getAsString() : data.get("default_country").getAsString());
            return ip;
        });
        route("/app/static-data", call -> data.getAsJsonObject("app_info"));
    }

    /** Registers an endpoint; "*" in the path matches one segment, found in call.args. */
    public static synchronized void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** "METHOD path" of the requests served, oldest first. */
    public static List<String> record() {
        return new ArrayList<>(record);
    }

    /** Forgets the requests served so far (a test's own call). */
    public static void clearRecord() {
        record.clear();
    }

    static File file(String name) {
        return new File(System.getProperty("standin.dir", "stubs/server"), name);
    }

    /**
     * Starts the server unless this copy of it runs already. A copy loaded by another class loader
     * (each Robolectric sandbox loads its own) is stopped first, so the ports are free.
     */
    public static synchronized void start() throws Exception {
        if (executor != null) {
            return;
        }
        Object other = System.getProperties().get(StandInServer.class.getName());
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        // The ports are the same for every test run on this network: wait while another process
        // serves them (a run in its own network namespace has its own ports, so its own lock).
        String net = Files.readSymbolicLink(Paths.get("/proc/self/ns/net")).toString().replaceAll("\\D", "");
        portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "standin-server-" + net + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        try (InputStream in = new FileInputStream(file("data.json"))) {
            data = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            SSLContext tls = tlsContext();
            for (String port : System.getProperty("standin.ports", "18443,443,8443").split(",")) {
                if (port.trim().isEmpty()) {
                    continue;
                }
                String[] at = port.trim().split(":");
                InetAddress address = at.length > 1 ? InetAddress.getByName(at[0]) : loopback;
                HttpsServer https = HttpsServer.create(new InetSocketAddress(address, Integer.parseInt(at[at.length - 1])), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                listen(https);
            }
            listen(HttpServer.create(new InetSocketAddress(loopback,
                    Integer.getInteger("standin.httpPort", 18080)), 50));
            for (InetSocketAddress detect : Lines.detectAddresses()) {
                ServerSocket socket = new ServerSocket(detect.getPort(), 50, detect.getAddress());
                sockets.add(socket);
                executor.execute(() -> acceptDetect(socket));
            }
            int dnsPort = Integer.getInteger("standin.dnsPort", 18053);
            ServerSocket dnsTcp = new ServerSocket(dnsPort, 50, loopback);
            DatagramSocket dnsUdp = new DatagramSocket(new InetSocketAddress(loopback, dnsPort));
            sockets.add(dnsTcp);
            sockets.add(dnsUdp);
            executor.execute(() -> DnsOverHttps.serveTcp(dnsTcp));
            executor.execute(() -> DnsOverHttps.serveUdp(dnsUdp));
        } catch (Exception e) {
            stop();
            throw e;
        }
        stopper = StandInServer::stop;
        System.getProperties().put(StandInServer.class.getName(), stopper);
    }

    public static synchronized void stop() {
        if (stopper != null) {
            System.getProperties().remove(StandInServer.class.getName(), stopper);
            stopper = null;
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        sockets.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (portLock != null) {
            try {
                portLock.channel().close();
            } catch (IOException ignored) {
                // the lock goes with the channel
            }
            portLock = null;
        }
    }

    /** Runs the server until the process ends; args[0] may name the HTTPS ports, e.g. "18443,443". */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("standin.ports", args[0]);
        }
        start();
        System.out.println("stand-in server: https://127.0.0.1 ports " + System.getProperty("standin.ports", "18443,443,8443")
                + ", http port " + Integer.getInteger("standin.httpPort", 18080) + ", lines " + Lines.detectAddresses());
        Thread.currentThread().join();
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("standin.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void listen(HttpServer server) {
        server.createContext("/", StandInServer::handle);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // Repeated slashes count as one, as most web servers take them ("//api/1/ip" parses as
            // an authority, so it is put back first).
            URI uri = exchange.getRequestURI();
            String target = uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
            String path = target.replaceAll("/{2,}", "/");
            record.add(exchange.getRequestMethod() + " " + path);
            while (record.size() > 1000) {
                record.poll();
            }
            if (path.equals("/dns-query")) {
                DnsOverHttps.answer(exchange);
            } else if (path.equals("/generate_204")) {
                exchange.sendResponseHeaders(204, -1);
            } else if (path.matches("/[\\w-]+\\.html") && file(path.substring(1)).isFile()) {
                // the app's web pages (privacy.html, terms.html), plain files beside data.json
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file(path.substring(1)).toPath()));
            } else {
                answerApi(exchange, path.replaceFirst("^/api/\\d+", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void answerApi(HttpExchange exchange, String path) throws Exception {
        Call call = new Call(exchange, path.startsWith("/") ? path : "/" + path);
        Endpoint endpoint = find(call);
        JsonObject reply;
        int status = 200;
        if (endpoint == null) {
            status = 404;
            reply = error(404, "not found: " + call.path);
        } else {
            readParams(call);
            try {
                Object entity = endpoint.answer(call);
                reply = entity == null ? new JsonObject() : GSON.toJsonTree(entity).getAsJsonObject().deepCopy();
                if (!reply.has("code")) {
                    reply.addProperty("code", 0);
                }
                if (!reply.has("status")) {
                    reply.addProperty("status", "ok");
                }
            } catch (ApiError e) {
                reply = error(e.code, e.getMessage());
            }
        }
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("status", "error");
        o.addProperty("error", message);
        return o;
    }

    private static synchronized Endpoint find(Call call) {
        String[] segments = call.path.split("/");
        for (Map.Entry<String, Endpoint> route : routes.entrySet()) {
            String[] pattern = route.getKey().split("/");
            if (pattern.length != segments.length) {
                continue;
            }
            List<String> args = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++) {
                if (pattern[i].equals("*")) {
                    args.add(segments[i]);
                } else {
                    match = pattern[i].equals(segments[i]);
                }
            }
            if (match) {
                call.args.addAll(args);
                return route.getValue();
            }
        }
        return null;
    }

    private static void readParams(Call call) throws IOException {
        parseForm(call.exchange.getRequestURI().getRawQuery(), call.params);
        call.raw = readAll(call.exchange.getRequestBody());
        String body = new String(call.raw, StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            call.json = JsonParser.parseString(body).getAsJsonObject();
        } else if (!String.valueOf(call.header("Content-Type")).startsWith("multipart/")) {
            parseForm(body, call.params);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void acceptDetect(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                executor.execute(() -> answerDetect(socket));
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * A line's detect port: reads the app's handshake (what arrives within a second; the app keeps
     * its side open) and answers with the hex SHA-256 of it, 64 bytes, then closes.
     */
    private static void answerDetect(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(1000);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                int n = s.getInputStream().read(buffer);
                while (n > 0) {
                    got.write(buffer, 0, n);
                    n = s.getInputStream().available() > 0 ? s.getInputStream().read(buffer) : 0;
                }
            } catch (SocketTimeoutException nothingSent) {
                // answer what arrived
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(got.toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            s.getOutputStream().write(hex.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
