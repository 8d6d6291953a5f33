/*
 * Resolves a domain's IPv4 (A) address by sending DNS queries through a SOCKS5 proxy instead of
 * straight to a server. The static tcp and udp entry points both call lookup. lookup builds a new
 * QuickLookup holding the proxy address and a fixed remote DNS host and port, then runs an
 * uncached dnsjava Lookup with it. The query reaches the overridden tcpSend or udpSend. Each opens
 * a SOCKS client to the proxy, sends the query addressed to that remote endpoint and returns the
 * raw reply bytes. Every lookup builds its own resolver, so calls share no instance state.
 */
package org.xbill.DNS;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

public class QuickLookup extends CustomResolver {

    static private final String TAG = "QuickLookup";


    /**
     * This value is in seconds and is read at each lookup, so changing it affects only later
     * calls.
     */
    static public int DEFAULT_TIMEOUT_SEC = 10;


    /**
     * The query travels over a SOCKS TCP connection; hostname and port name the DNS server that
     * the proxy reaches.
     */
    public static String tcp(SocketAddress localSocks, String hostname, int port, String domain) throws Exception {
        return lookup(localSocks, hostname, port, domain, true);
    }



    /**
     * Falls back to "localhost" when the current resolver configuration lists no server.
     */
    static public String getDefaultDnsServer() {
        String server = ResolverConfig.getCurrentConfig().server();
        String dns = (server != null) ? server : "localhost";
        return dns;
    }

    public static String udp(SocketAddress localSocks, String hostname, int port, String domain) throws Exception {
        return lookup(localSocks, hostname, port, domain, false);
    }


    private static String lookup(
            SocketAddress localSocks, String hostname, int port,
            String query, boolean tcp) throws Exception {

        // The appended dot makes the name absolute, so "example.com" becomes "example.com." and no
        // search suffixes are tried.
        Name name = Name.fromString(query + ".");
        Resolver resolver = new QuickLookup(localSocks, hostname, port);
        resolver.setTCP(tcp);
        resolver.setTimeout(DEFAULT_TIMEOUT_SEC);
        Lookup lookup = new Lookup(name, Type.A, DClass.IN);
        // With no cache, every call sends a fresh query through the proxy.
        lookup.setCache(null);
        lookup.setResolver(resolver);
        lookup.run();
        // Any result other than success, such as host not found or a network failure, is raised as
        // IllegalStateException carrying the library's error text.
        if (lookup.getResult() != Lookup.SUCCESSFUL) {
            throw new IllegalStateException(lookup.getErrorString());
        } else {
            // Only the first answer is returned, even if there are several A records; for an A
            // record the rdata text is the dotted-quad address.
            return lookup.getAnswers()[0].rdataToString();
        }

    }


    /**
     * Every socket connects here, to the SOCKS5 proxy rather than to the DNS server.
     */
    private final SocketAddress localSocks;

    private final String hostname;

    private final int port;

    private final int UDP_PACKET_SIZE = 512;

    private QuickLookup(SocketAddress localSocks, String hostname, int port) throws UnknownHostException {
        super(hostname);
        this.localSocks = localSocks;
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * TCP queries are sent through the proxy by tcp below instead of opening a direct socket.
     */
    @Override
    protected byte[] tcpSend(SocketAddress localhost, SocketAddress dns,
                             byte[] query, long timeout) throws IOException {
        return tcp(localhost, dns, query, timeout);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private byte[] tcp2(SocketAddress localhost, SocketAddress dns, final byte[] query, long timeout) throws IOException {

        try {
            try (SocketChannel channel = SocketChannel.open()) {

                if (null != localhost) {
                    channel.bind(localhost);
                }
                channel.connect(localSocks);
                ByteBuffer src = ByteBuffer.wrap(query);
                Socks5Endpoint socks5 = socksRemote(dns);
                ByteBuffer wrap = socks5.tcpWrap(src);
                channel.write(wrap);
                final ByteBuffer receive = socks5.tcpReceiveBuffer(UDP_PACKET_SIZE);
                socks5.tcpUnwrap(receive, channel);
                return readToEnd(receive);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * UDP queries take the same route through udp below.
     */
    @Override
    protected byte[] udpSend(SocketAddress localhost, SocketAddress dns,
                             byte[] query, int max, long timeout) throws IOException {
        return udp(localhost, dns, query, max, timeout);
    }

    private byte[] udp2(SocketAddress localhost, SocketAddress dns, final byte[] query, int max, long timeout) throws IOException {
        try {
            try (DatagramChannel channel = DatagramChannel.open()) {
                if (null != localhost) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channel.bind(localhost);
                    }
                }
                ByteBuffer src = ByteBuffer.wrap(query);
                Socks5Endpoint socks5 = socksRemote(dns);
                ByteBuffer wrap = socks5.udpWrap(src);
                int send = channel.send(wrap, localSocks);
                if (send <= 0) {
                    throw new IOException("not send");
                }

                final ByteBuffer receive = socks5.udpReceiveBuffer(UDP_PACKET_SIZE);
                channel.receive(receive);
                receive.flip();
                socks5.udpUnwrap(receive);
                return readToEnd(receive);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private byte[] readToEnd(ByteBuffer receive) {
        int remaining = receive.limit() - receive.position();
        byte[] bytes = new byte[remaining];
        receive.get(bytes, 0, remaining);
        return bytes;
    }

    /**
     * If a local address is given, it is bound before connecting. Try-with-resources closes the
     * client whether the exchange succeeds or throws.
     */
    private byte[] tcp(SocketAddress localhost, SocketAddress dns, final byte[] query, long timeout) throws IOException {

        try {
            try (SocksTcpClient socksTcpClient = new SocksTcpClient(timeout)) {
                if (null != localhost) {
                    socksTcpClient.bind(localhost);
                }
                // The endpoint is built from hostname and port, so the resolver's dns argument
                // never decides where the query goes.
                Socks5Endpoint socks5 = socksRemote(dns);
                socksTcpClient.connect(localSocks);
                socksTcpClient.send(socks5, query);
                return socksTcpClient.receive(socks5);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private byte[] udp(SocketAddress localhost, SocketAddress dns, final byte[] query, int max, long timeout) throws IOException {

        try {
            try (SocksUdpClient socksUdpClient = new SocksUdpClient(timeout)) {
                if (null != localhost) {
                    socksUdpClient.bind(localhost);
                }
                socksUdpClient.connect(localSocks);

                Socks5Endpoint socks5 = socksRemote(dns);
                // A count of zero or less means nothing was sent, so the method fails at once
                // rather than waiting for a reply.
                int send = socksUdpClient.send(socks5, query);
                if (send <= 0) {
                    throw new IOException("not send");
                }
                // The max value supplied by the resolver bounds how many reply bytes are read.
                return socksUdpClient.receive(socks5, max);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    // The remote endpoint is always the configured host and port; the resolver's address is not used.
    private Socks5Endpoint socksRemote(SocketAddress dns) {
        return new Socks5Endpoint(hostname, port);
    }
}
