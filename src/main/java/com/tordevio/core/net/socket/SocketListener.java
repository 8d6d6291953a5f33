/*
 * Callbacks through which a socket client reports connection state, received bytes and completed
 * writes.
 */
package com.tordevio.core.net.socket;

public interface SocketListener {
    void connSuccess();

    void connFaild(Throwable e);

    void connClose();

    void recv(byte[] buffer, int offset, int size);

    void writeSuccess(byte[] data);
}
