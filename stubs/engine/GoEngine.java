// Stand-in for the native "gojni" library behind CalsaNo (gomobile-bound Go engine): the calls the
// app makes. ssw and trojan open their local SOCKS port (LocalProxy) from the JSON the plugins
// build; gts checks its config and runs until closed; udPing sends UDP packets to the line's udping
// port and times the echoes. The Robolectric binding in the tests routes CalsaNo's native methods
// here.
package engine;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class GoEngine {
    private static LocalProxy ssw;
    private static LocalProxy trojan;
    private static volatile boolean gtsRunning;
    private static final Map<Integer, PingResult> results = new HashMap<>();
    private static int nextRef = 1;

    /** One udPing outcome (UDPingResult's fields). */
    public static final class PingResult {
        public long avg;
        public long sent;
        public long recv;
        public String error = "";
    }

    private GoEngine() {
    }

    /** ssw / ss client from WsPlugin's JSON: needs server, port, password and localPort. */
    public static synchronized void startSSWith(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        if (o.optString("server").isEmpty() || o.optInt("port") <= 0 || o.optString("password").isEmpty()) {
            throw new Exception("invalid ssw config");
        }
        stopSS(0);
        ssw = new LocalProxy(o.getInt("localPort"));
    }

    public static synchronized void stopSS(long mode) {
        if (ssw != null) ssw.close();
        ssw = null;
    }

    /** trojan client from TrojanPlugin's JSON (trojan's own format); a bad one only logs, as the library does. */
    public static synchronized void startTrojanWithString(String json) {
        try {
            JSONObject o = new JSONObject(json);
            if (o.optString("remote_addr").isEmpty() || o.optJSONArray("password") == null) {
                throw new Exception("invalid trojan config");
            }
            trojanStop();
            trojan = new LocalProxy(o.getInt("local_port"));
        } catch (Exception e) {
            android.util.Log.w("GoEngine", "trojan: " + e.getMessage());
        }
    }

    public static synchronized void trojanStop() {
        if (trojan != null) trojan.close();
        trojan = null;
    }

    /** gts on the VPN descriptor: needs addr and password in the config. */
    public static void gtsStartWithFD(byte[] config, long fd, String tunAddr) throws Exception {
        JSONObject o = new JSONObject(new String(config, StandardCharsets.UTF_8));
        if (o.optString("addr").isEmpty() || o.optString("password").isEmpty() || fd < 0) {
            throw new Exception("invalid gts config");
        }
        gtsRunning = true;
    }

    public static void gtsClose() {
        gtsRunning = false;
    }

    public static boolean isGtsRunning() {
        return gtsRunning;
    }

    public static void finishLog() {
    }

    public static synchronized long getTx() {
        return (ssw == null ? 0 : ssw.getTx()) + (trojan == null ? 0 : trojan.getTx());
    }

    public static synchronized long getRx() {
        return (ssw == null ? 0 : ssw.getRx()) + (trojan == null ? 0 : trojan.getRx());
    }

    public static synchronized int newResult() {
        int ref = nextRef++;
        results.put(ref, new PingResult());
        return ref;
    }

    public static synchronized PingResult result(int ref) {
        return results.get(ref);
    }

    /** count UDP packets of size bytes to addr:port, 1 s each for the echo. */
    public static PingResult udPing(String addr, long port, long size, long count) {
        PingResult r = new PingResult();
        long total = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            if (!LocalProxy.isLocal(addr)) throw new java.io.IOException("unreachable " + addr);
            socket.setSoTimeout(1000);
            InetSocketAddress to = new InetSocketAddress(addr, (int) port);
            byte[] buf = new byte[(int) Math.max(1, size)];
            for (int i = 0; i < count; i++) {
                long start = System.nanoTime();
                socket.send(new DatagramPacket(buf, buf.length, to));
                r.sent++;
                try {
                    socket.receive(new DatagramPacket(new byte[buf.length], buf.length));
                    r.recv++;
                    total += (System.nanoTime() - start) / 1000000;
                } catch (SocketTimeoutException ignored) {
                }
            }
        } catch (Exception e) {
            r.error = String.valueOf(e.getMessage());
        }
        r.avg = r.recv == 0 ? 0 : total / r.recv;
        return r;
    }
}
