/*
 * Calls go in this order: an optional bind, then connect, then pairs of send and receive, then
 * close, which shuts both sockets. The control TCP connection stays open for the client's whole
 * life, because under RFC 1928 the UDP association lasts only while that connection is open.
 */
package org.xbill.DNS;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * DNS over UDP through a SOCKS5 proxy: connect() opens the control connection and asks for a UDP
 * ASSOCIATE; datagrams then go to the relay address the proxy names, each with the SOCKS5 UDP
 * header for the remote endpoint.
 */
final class SocksUdpClient implements Closeable {
    private final Socket control = new Socket();
    private final DatagramSocket udp;
    private final int timeout;
    private SocketAddress relay;

    SocksUdpClient(long timeoutMs) throws IOException {
        this.timeout = (int) timeoutMs;
        // The socket is created unbound, so bind can set the local address before anything is
        // sent.
        this.udp = new DatagramSocket(null);
    }

    void bind(SocketAddress local) throws IOException {
        udp.bind(local);
    }

    void connect(SocketAddress proxy) throws IOException {
        control.connect(proxy, timeout);
        control.setSoTimeout(timeout);
        control.getOutputStream().write(Socks5Endpoint.GREETING);
        Socks5Endpoint.readMethod(control.getInputStream());
        control.getOutputStream().write(new Socks5Endpoint("0.0.0.0", 0).request(Socks5Endpoint.CMD_UDP_ASSOCIATE));
        InetSocketAddress bound = Socks5Endpoint.readReply(control.getInputStream());
        // If the proxy reports the any-address as its relay, the proxy's own IP is used with the
        // reported port. This cast requires proxy to be an InetSocketAddress.
        relay = bound.getAddress() == null || bound.getAddress().isAnyLocalAddress()
                ? new InetSocketAddress(((InetSocketAddress) proxy).getAddress(), bound.getPort()) : bound;
        udp.setSoTimeout(timeout);
    }

    int send(Socks5Endpoint remote, byte[] query) throws IOException {
        ByteBuffer datagram = remote.udpWrap(ByteBuffer.wrap(query));
        // udpWrap flipped the buffer, so limit is the datagram's length.
        udp.send(new DatagramPacket(datagram.array(), datagram.limit(), relay));
        // The count includes the SOCKS5 header, not just the query.
        return datagram.limit();
    }

    byte[] receive(Socks5Endpoint remote, int max) throws IOException {
        ByteBuffer buffer = remote.udpReceiveBuffer(max);
        DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.capacity());
        udp.receive(packet);
        // Setting the limit to the received length means udpUnwrap and the copy below see only the
        // bytes that actually arrived.
        buffer.limit(packet.getLength());
        remote.udpUnwrap(buffer);
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload);
        return payload;
    }

    @Override
    public void close() throws IOException {
        // Closing control also ends the UDP association at the proxy.
        udp.close();
        control.close();
    }
}
