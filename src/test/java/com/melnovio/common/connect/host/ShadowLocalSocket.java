/*
 * Keeps local socket connections in memory. bind registers a Listener under its path and its new
 * descriptor. connect finds the listener by path, crosses a pipe pair between this socket and a
 * new server-side one, and queues that socket for ShadowLocalServerSocket.accept. The static maps
 * are shared by all sockets until reset closes every listener.
 */
package com.melnovio.common.connect.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The system side of unix domain sockets (filesystem namespace), which Robolectric lacks: a bound
 * path takes connections in memory; each connection is a pair of pipes, and descriptors set for
 * sending reach the peer with the next write, as SCM_RIGHTS does.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** A bound path: its listening descriptor and the connections waiting for accept. */
    static final class Listener {
        final String path;
        /**
         * A fresh FileDescriptor object, used only as an identity key in byFd.
         */
        final FileDescriptor fd = new FileDescriptor();
        final BlockingQueue<LocalSocket> pending = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Listener(String path) {
            this.path = path;
        }
    }

    static final Map<String, Listener> byPath = new ConcurrentHashMap<>();
    static final Map<FileDescriptor, Listener> byFd = new ConcurrentHashMap<>();
    /**
     * Marker that closeListener queues to wake accept; it is compared by identity and never handed
     * out as a connection.
     */
    static final LocalSocket CLOSED = new LocalSocket();

    private Listener bound;
    private InputStream in;
    private OutputStream out;
    private ShadowLocalSocket peer;
    private FileDescriptor[] toSend;
    private volatile FileDescriptor[] received;
    private boolean closed;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Listener l = new Listener(address.getName());
        // putIfAbsent makes the check and the insert one step: a second bind of a path while its
        // listener is registered throws.
        if (byPath.putIfAbsent(l.path, l) != null) {
            throw new IOException("Address already in use: " + l.path);
        }
        byFd.put(l.fd, l);
        bound = l;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        // A socket that only connected has no listener, so it reports a null descriptor.
        return bound != null ? bound.fd : null;
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        connect(address, 0);
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        Listener l = byPath.get(address.getName());
        if (l == null || l.closed) {
            throw new IOException("Connection refused: " + address.getName());
        }
        LocalSocket server = new LocalSocket();
        ShadowLocalSocket other = Shadow.extract(server);
        // Each direction has its own 65536-byte pipe buffer; a writer blocks once that many unread
        // bytes are waiting.
        PipedInputStream clientIn = new PipedInputStream(65536);
        PipedInputStream serverIn = new PipedInputStream(65536);
        // The pipes cross: this socket writes into serverIn, which the server side reads, and the
        // server writes into clientIn.
        this.in = clientIn;
        this.out = new PeerStream(new PipedOutputStream(serverIn), this);
        other.in = serverIn;
        other.out = new PeerStream(new PipedOutputStream(clientIn), other);
        this.peer = other;
        other.peer = this;
        // Connect returns at once; the connection waits in the queue until accept takes it.
        l.pending.add(server);
    }

    /** Writes pass the descriptors set for sending to the peer. */
    private static final class PeerStream extends OutputStream {
        private final OutputStream target;
        private final ShadowLocalSocket owner;

        PeerStream(OutputStream target, ShadowLocalSocket owner) {
            this.target = target;
            this.owner = owner;
        }

        /**
         * Moves rather than copies: a later write passes no descriptors unless new ones are set. A
         * set the peer hasn't read yet is overwritten.
         */
        private void handOver() {
            if (owner.toSend != null) {
                owner.peer.received = owner.toSend;
                owner.toSend = null;
            }
        }

        @Override
        public void write(int b) throws IOException {
            // The descriptors are handed over before the bytes, so a reader that sees the data can
            // already fetch them.
            handOver();
            target.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            handOver();
            target.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void close() throws IOException {
            target.close();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (in == null) throw new IOException("socket not connected");
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (out == null) throw new IOException("socket not connected");
        return out;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        toSend = fds;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        // Read and clear: each received set is returned once, and later calls return null until
        // the peer writes with a new set.
        FileDescriptor[] fds = received;
        received = null;
        return fds;
    }

    @Implementation
    protected boolean isConnected() {
        return peer != null && !closed;
    }

    @Implementation
    protected boolean isBound() {
        // A connected socket also counts as bound.
        return bound != null || peer != null;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (in != null) in.close();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (out != null) out.close();
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        // Closing the output lets the peer read the remaining bytes and then reach end of stream.
        if (out != null) out.close();
        if (in != null) in.close();
    }

    static Listener listener(FileDescriptor fd) {
        return byFd.get(fd);
    }

    static void closeListener(Listener l) {
        l.closed = true;
        // remove(path, l) drops the entry only if it still maps to this listener, so a stale
        // listener can't unregister a newer bind of the same path.
        byPath.remove(l.path, l);
        byFd.remove(l.fd);
        l.pending.add(CLOSED);
    }

    /** Forgets every bound path (between tests). */
    @Resetter
    public static void reset() {
        // closeListener removes entries from byPath during this loop, which ConcurrentHashMap's
        // iterators allow without throwing.
        for (Listener l : byPath.values()) {
            closeListener(l);
        }
    }
}
