/*
 * Callbacks for the connection outcome, received chunks and completed writes.
 */
package com.melnovio.common.line.socket;

public interface SocketListener {
	void connFaild(Throwable throwable);

	void connClose();

	void connSuccess();

	void recv(byte[] buffer, int offset, int rcvSize);

	void writeSuccess(byte[] b);
}
