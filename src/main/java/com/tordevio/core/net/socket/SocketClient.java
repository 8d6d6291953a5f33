/*
 * Operations of an asynchronous socket client: connect in the background, queue outgoing bytes,
 * report through a SocketListener, run tasks on a supplied ExecutorService.
 */
package com.tordevio.core.net.socket;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface SocketClient {

    void connectAsync(Context context);

    void send(byte[] data);

    void enqueue(byte[] data, int offset, int length);

    boolean isClosed();

    void setListener(SocketListener listener);

    void close();

    void setExecutor(ExecutorService executor);
}
