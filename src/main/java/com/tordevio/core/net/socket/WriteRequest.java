/*
 * One queued write: a byte array held by reference plus the offset and length to send.
 */
package com.tordevio.core.net.socket;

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
