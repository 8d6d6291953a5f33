package com.dralarex.shadowsocks.gts;

/**
 * Reads the fields of an IPv4 header inside a packet buffer.
 */
public class IPHeader {
    private final byte[] data;
    private final int offset;

    public IPHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    /** 6 is TCP, 17 is UDP. */
    public byte getProtocol() {
        return data[offset + 9];
    }

    public int getSourceIP() {
        return readInt(offset + 12);
    }

    public int getDestinationIP() {
        return readInt(offset + 16);
    }

    private int readInt(int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }
}
