/*
 * Plain holder for the outcome of one startBriviLia run: an error text plus an average and packet
 * counts. The error-only constructor leaves every number at zero.
 */
package com.dralarex.shadowsocks.support;

public class BriviLiaResult {
    public String error;
    public long avg;
    public long recvPacketCount;
    public long sendPacketCount;
    public long lost;

    public BriviLiaResult() {
    }

    public BriviLiaResult(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "BriviLiaResult{" +
                "avg=" + avg +
                ", error='" + error + '\'' +
                ", recvPacketCount=" + recvPacketCount +
                ", sendPacketCount=" + sendPacketCount +
                ", lost=" + lost +
                '}';
    }
}
