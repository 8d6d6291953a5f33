/*
 * One queued write: an array, kept by reference, plus the range of it to send.
 */
package com.melnovio.common.line.socket;

public class WriteRequest {
	public byte[] data;
	public int offset;
	public int length;

	public WriteRequest(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
