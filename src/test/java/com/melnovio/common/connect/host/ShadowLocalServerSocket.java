/*
 * Wraps a descriptor that ShadowLocalSocket.bind produced. The constructor finds its Listener,
 * accept blocks on that listener's pending queue until a connect adds a server-side socket, and
 * close hands the listener to closeListener.
 */
package com.melnovio.common.connect.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;

/** The listening half of ShadowLocalSocket: accepts the connections made to its bound path. */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ShadowLocalSocket.Listener listener;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        listener = ShadowLocalSocket.listener(fd);
        if (listener == null) {
            throw new IOException("descriptor is not a bound socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        if (listener.closed) throw new IOException("socket closed");
        try {
            LocalSocket s = listener.pending.take();
            // The CLOSED marker is put back, so every other thread blocked in accept wakes and
            // throws too, not just the first.
            if (s == ShadowLocalSocket.CLOSED) {
                listener.pending.add(s);
                throw new IOException("socket closed");
            }
            return s;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return listener.fd;
    }

    @Implementation
    protected void close() throws IOException {
        ShadowLocalSocket.closeListener(listener);
    }
}
