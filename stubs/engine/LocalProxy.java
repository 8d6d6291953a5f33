// Shared part of the native engine stand-ins (Clash core, the gojni library behind CalsaNo, ss-local):
// the local SOCKS5 port each engine opens on 127.0.0.1 (CONNECT and UDP ASSOCIATE). A real engine
// carries each connection through its VPN server; this one opens it straight to the asked address
// (what the server would reach) and counts the bytes either way, as the engines report them. It
// reaches this machine only: other addresses (and names other than localhost, which would need a
// DNS query) are refused as unreachable.
package engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class LocalProxy {
    private final ServerSocket server;
    private final AtomicLong tx = new AtomicLong();
    private final AtomicLong rx = new AtomicLong();
    private volatile boolean running = true;

    /** Opens 127.0.0.1:port (0 picks a free one); throws when the port is taken. */
    public LocalProxy(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::acceptLoop, "engine-socks-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** True for the addresses the stand-ins may reach: loopback literals and "localhost". */
    public static boolean isLocal(String host) {
        if ("localhost".equalsIgnoreCase(host)) return true;
        if (!host.matches("[0-9.]+") && !host.contains(":")) return false;
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Bytes sent from the device side out through the proxy. */
    public long getTx() {
        return tx.get();
    }

    /** Bytes received back through the proxy. */
    public long getRx() {
        return rx.get();
    }

    public void resetCounters() {
        tx.set(0);
        rx.set(0);
    }

    public boolean isRunning() {
        return running && !server.isClosed();
    }

    public void close() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "engine-socks-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running || server.isClosed()) {
                    return;
                }
            }
        }
    }

    private void serve(Socket client) {
        Socket remote = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // greeting: VER NMETHODS METHODS...; only "no authentication" is offered back
            if (in.readUnsignedByte() != 5) throw new IOException("not socks5");
            int methods = in.readUnsignedByte();
            in.readFully(new byte[methods]);
            out.write(new byte[]{5, 0});
            // request: VER CMD RSV ATYP DST.ADDR DST.PORT
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            String host = readAddress(in);
            int port = in.readUnsignedShort();
            if (cmd == 3) {
                associate(client);
                return;
            }
            if (cmd != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try {
                if (!isLocal(host)) throw new IOException("unreachable " + host);
                remote = new Socket();
                remote.connect(new InetSocketAddress(host, port), 10000);
            } catch (IOException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            final Socket r = remote;
            Thread up = new Thread(() -> pipe(client, r, tx), "engine-socks-up");
            up.setDaemon(true);
            up.start();
            pipe(r, client, rx);
            up.join(1000);
        } catch (IOException | InterruptedException ignored) {
        } finally {
            closeQuietly(client);
            closeQuietly(remote);
        }
    }

    /** ATYP and DST.ADDR of a request or a UDP datagram's header. */
    private static String readAddress(DataInputStream in) throws IOException {
        int atyp = in.readUnsignedByte();
        if (atyp == 3) {
            byte[] a = new byte[in.readUnsignedByte()];
            in.readFully(a);
            return new String(a, "US-ASCII");
        }
        byte[] a = new byte[atyp == 4 ? 16 : 4];
        in.readFully(a);
        return InetAddress.getByAddress(a).getHostAddress();
    }

    /**
     * UDP ASSOCIATE: the client's datagrams to the relay port carry the SOCKS5 UDP header (RSV RSV
     * FRAG ATYP DST.ADDR DST.PORT); their data goes to that address and each answer comes back to
     * the client under its sender's header, while the request's TCP connection stays open.
     */
    private void associate(Socket client) throws IOException {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            int port = udp.getLocalPort();
            client.getOutputStream().write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
            Thread relay = new Thread(() -> relay(udp), "engine-socks-udp");
            relay.setDaemon(true);
            relay.start();
            while (client.getInputStream().read() >= 0) {
                // the association lasts as long as the connection
            }
        }
    }

    private void relay(DatagramSocket udp) {
        SocketAddress owner = null;
        byte[] buf = new byte[65535];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (owner == null || owner.equals(p.getSocketAddress())) {
                    owner = p.getSocketAddress();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
                    in.readUnsignedShort();
                    int frag = in.readUnsignedByte();
                    String host = readAddress(in);
                    int port = in.readUnsignedShort();
                    int length = in.available();
                    if (frag != 0 || !isLocal(host)) continue;
                    tx.addAndGet(length);
                    udp.send(new DatagramPacket(buf, p.getLength() - length, length, new InetSocketAddress(host, port)));
                } else {
                    InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
                    byte[] address = from.getAddress().getAddress();
                    ByteBuffer out = ByteBuffer.allocate(6 + address.length + p.getLength());
                    out.putShort((short) 0).put((byte) 0).put((byte) (address.length == 4 ? 1 : 4)).put(address)
                            .putShort((short) from.getPort()).put(buf, 0, p.getLength());
                    rx.addAndGet(p.getLength());
                    udp.send(new DatagramPacket(out.array(), out.position(), owner));
                }
            }
        } catch (IOException closed) {
            // the association ended
        }
    }

    private static void pipe(Socket from, Socket to, AtomicLong counter) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
                counter.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
