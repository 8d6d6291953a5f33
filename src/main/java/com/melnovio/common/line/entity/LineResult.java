/*
 * Holds one measurement of a line: availability, average RTT, loss, ping outcome, address, IP and
 * a UdpingResult. Its starting values (-1 available, 0 RTT, 0 loss) match LineInfo's matching
 * fields.
 */
package com.melnovio.common.line.entity;

import com.melnovio.common.line.available.UdpingResult;
import model.ReportEntity;

public class LineResult implements ReportEntity {

    public int available = -1;
    public int avgRttMs = 0;
    public float lost = 0;

    public boolean pingSuccess;

    public String address;

    public String ip;

    public UdpingResult result;

    @Override
    public String toString() {
        return "LineResult{" +
                "available=" + available +
                ", avgRttMs=" + avgRttMs +
                ", lost=" + lost +
                ", pingSuccess=" + pingSuccess +
                ", address='" + address + '\'' +
                ", ip='" + ip + '\'' +
                ", result=" + result +
                '}';
    }
}
