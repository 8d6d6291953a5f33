package org.xbill.DNS;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * DNS over TCP through a SOCKS5 proxy: connect() greets the proxy, send() asks it to CONNECT to
 * the remote endpoint and writes the length-prefixed query, receive() reads the answer.
 */
final class SocksTcpClient implements Closeable {
    private final Socket socket = new Socket();
    private final int timeout;

    SocksTcpClient(long timeoutMs) {
        this.timeout = (int) timeoutMs;
    }

    void bind(SocketAddress local) throws IOException {
        socket.bind(local);
    }

    void connect(SocketAddress proxy) throws IOException {
        socket.connect(proxy, timeout);
        socket.setSoTimeout(timeout);
        socket.getOutputStream().write(Socks5Endpoint.GREETING);
        Socks5Endpoint.readMethod(socket.getInputStream());
    }

    void send(Socks5Endpoint remote, byte[] query) throws IOException {
        socket.getOutputStream().write(remote.request(Socks5Endpoint.CMD_CONNECT));
        Socks5Endpoint.readReply(socket.getInputStream());
        socket.getOutputStream().write(Socks5Endpoint.frame(query));
    }

    byte[] receive(Socks5Endpoint remote) throws IOException {
        return Socks5Endpoint.readFrame(socket.getInputStream());
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
