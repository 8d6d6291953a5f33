/*
 * Runs a UDP ping through the native CalsaNo library and turns its result into a BriviLiaResult,
 * adding a packet-loss percentage worked out from the sent and received counts.
 */
package com.dralarex.shadowsocks.plugin;

import CalsaNo.CalsaNo;
import CalsaNo.UDPingResult;

import com.dralarex.shadowsocks.support.IUdpPlugin;
import com.dralarex.shadowsocks.support.BriviLiaResult;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BriviLiaPlugin implements IUdpPlugin {

    /**
     * Rounds numerator/denominator to two decimals (half-up) before multiplying by 100, so 1 of 3
     * gives 0.33 and then 33; a zero denominator returns 0 instead of failing on division.
     */
    private long getPercent(long numerator, long denominator) {
        if (denominator == 0) {
            return 0;
        }
        long value = BigDecimal.valueOf(numerator)
                .divide(BigDecimal.valueOf(denominator), 2, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100)).longValue();
        return value;
    }

    private BriviLiaResult parse(UDPingResult res) {
        BriviLiaResult data = new BriviLiaResult();
        data.avg = res.avg();
        data.error = res.error();
        data.recvPacketCount = res.recvPacketCount();
        data.sendPacketCount = res.sendPacketCount();
        // Lost packets are sent minus received, so 10 sent and 7 received gives getPercent(3, 10)
        // = 30.
        data.lost = getPercent(data.sendPacketCount - data.recvPacketCount, data.sendPacketCount);
        return data;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public BriviLiaResult startBriviLia(String address, int port, int payloadSize, int packetCount) throws Exception {
        UDPingResult res = CalsaNo.udPing(address, port, payloadSize, packetCount);
        return parse(res);
    }
}
