/*
 * Contract for an executor-driven socket: set the executor and listener, connect, queue bytes with
 * send or enqueue, then close.
 */
package com.melnovio.common.line.socket;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface SocketClient {
	void close();
	void connect(Context context);
	void send(byte[] data);
	void setExecutor(ExecutorService executor);
	boolean isClosed();
	void setListener(SocketListener listener);
	void enqueue(byte[] data, int offset, int count);
}
