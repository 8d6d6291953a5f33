/*
 * Builds the bytes a SOCKS5 client sends and parses what the proxy sends back. On the TCP path,
 * tcpWrap produces one buffer to write and tcpUnwrap reads the proxy's replies and the answer from
 * the channel. On the UDP path, udpWrap prefixes each datagram and udpUnwrap skips the header of
 * each reply. The static read helpers, which SocksTcpClient and SocksUdpClient also call directly,
 * block on an InputStream and throw IOException on any reply that is not a success.
 */
package org.xbill.DNS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * The remote end (host and port) of a SOCKS5 (RFC 1928) request, with the framing around a DNS
 * message: over TCP the greeting, CONNECT request and two-byte length prefix; over UDP the
 * datagram header.
 */
final class Socks5Endpoint {
    /**
     * Version 5, one method offered, method 0 (no authentication).
     */
    static final byte[] GREETING = {5, 1, 0};
    /**
     * These are RFC 1928 command codes: 1 is CONNECT and 3 is UDP ASSOCIATE.
     */
    static final int CMD_CONNECT = 1;
    static final int CMD_UDP_ASSOCIATE = 3;
    /** Largest UDP header: RSV, FRAG, ATYP, a 255-byte name with its length, port. */
    private static final int MAX_UDP_HEADER = 4 + 1 + 255 + 2;

    private final String host;
    private final int port;

    Socks5Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** ATYP, address and port of host:port, as in requests and UDP headers. */
    private byte[] address() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A dotted quad or any text containing ':' is taken as an IP literal. It is sent as ATYP 1
        // with 4 bytes or ATYP 4 with 16 bytes, depending on the parsed length.
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":")) {
            byte[] ip = InetAddress.getByName(host).getAddress();
            out.write(ip.length == 4 ? 1 : 4);
            out.write(ip);
        } else {
            // Any other host goes as ATYP 3 with a one-byte length, and the proxy resolves the
            // name.
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            out.write(3);
            out.write(name.length);
            out.write(name);
        }
        // The port is written big-endian, because write keeps only the low 8 bits; port 53 becomes
        // 0x00 0x35.
        out.write(port >> 8);
        out.write(port);
        return out.toByteArray();
    }

    byte[] request(int command) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // VER 5, then the command, then a reserved zero byte.
        out.write(new byte[]{5, (byte) command, 0});
        out.write(address());
        return out.toByteArray();
    }

    static byte[] frame(byte[] message) {
        // DNS over TCP puts a two-byte big-endian length before the message; a 40-byte message
        // becomes 0x00 0x28 followed by the message.
        return ByteBuffer.allocate(2 + message.length).putShort((short) message.length).put(message).array();
    }

    /**
     * Consumes the query's remaining bytes and returns the greeting, the CONNECT request and the
     * framed query in one buffer, flipped ready for writing.
     */
    ByteBuffer tcpWrap(ByteBuffer query) throws IOException {
        byte[] request = request(CMD_CONNECT);
        byte[] message = new byte[query.remaining()];
        query.get(message);
        byte[] framed = frame(message);
        ByteBuffer buffer = ByteBuffer.allocate(GREETING.length + request.length + framed.length);
        buffer.put(GREETING).put(request).put(framed).flip();
        return buffer;
    }

    /** A TCP answer may be as long as its two-byte length allows, whatever size is asked. */
    ByteBuffer tcpReceiveBuffer(int size) {
        return ByteBuffer.allocate(Math.max(size, 0xFFFF));
    }

    /**
     * Reads, in order, the method reply, the request reply and the framed answer; receive must
     * have room for the answer, which tcpReceiveBuffer provides. receive is then flipped for
     * reading.
     */
    void tcpUnwrap(ByteBuffer receive, SocketChannel channel) throws IOException {
        InputStream in = Channels.newInputStream(channel);
        readMethod(in);
        readReply(in);
        receive.put(readFrame(in)).flip();
    }

    ByteBuffer udpWrap(ByteBuffer data) throws IOException {
        byte[] address = address();
        ByteBuffer buffer = ByteBuffer.allocate(3 + address.length + data.remaining());
        // Two reserved zero bytes, then FRAG 0, which means the datagram is not fragmented.
        buffer.put(new byte[]{0, 0, 0}).put(address).put(data).flip();
        return buffer;
    }

    ByteBuffer udpReceiveBuffer(int size) {
        // Adds room for the largest header, so an answer of the full size is not cut short.
        return ByteBuffer.allocate(size + MAX_UDP_HEADER);
    }

    /** Moves the buffer past the UDP header, to the payload. */
    void udpUnwrap(ByteBuffer receive) throws IOException {
        // Skips the two reserved bytes and FRAG.
        receive.position(receive.position() + 3);
        int type = receive.get();
        // The address length follows from ATYP: 4 for IPv4, 16 for IPv6, or the next byte for a
        // name. The two port bytes are skipped after it.
        int length = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? (receive.get() & 0xFF) : -1;
        if (length < 0) {
            throw new IOException("bad SOCKS5 address type " + type);
        }
        receive.position(receive.position() + length + 2);
    }

    static void readMethod(InputStream in) throws IOException {
        byte[] reply = readFully(in, 2);
        // Expects version 5 and method 0.
        if (reply[0] != 5 || reply[1] != 0) {
            throw new IOException("SOCKS5 proxy refused no-auth method");
        }
    }

    /** Reads a request reply; returns its bound address. */
    static InetSocketAddress readReply(InputStream in) throws IOException {
        byte[] head = readFully(in, 4);
        // REP 0 means success. head[2] is reserved, and head[3] is the ATYP of the bound address.
        if (head[0] != 5 || head[1] != 0) {
            throw new IOException("SOCKS5 request failed, reply " + head[1]);
        }
        String host;
        if (head[3] == 3) {
            host = new String(readFully(in, readFully(in, 1)[0] & 0xFF), StandardCharsets.US_ASCII);
        } else {
            // Any ATYP other than 3 or 4 is read as a 4-byte IPv4 address.
            host = InetAddress.getByAddress(readFully(in, head[3] == 4 ? 16 : 4)).getHostAddress();
        }
        byte[] port = readFully(in, 2);
        // The port bytes are masked so that values above 127 do not sign-extend.
        return new InetSocketAddress(host, ((port[0] & 0xFF) << 8) | (port[1] & 0xFF));
    }

    static byte[] readFrame(InputStream in) throws IOException {
        byte[] length = readFully(in, 2);
        return readFully(in, ((length[0] & 0xFF) << 8) | (length[1] & 0xFF));
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        // Blocks until n bytes arrive and throws EOFException if the stream ends first.
        // DataInputStream does not buffer, so wrapping the stream again on each call loses no
        // bytes.
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }
}
