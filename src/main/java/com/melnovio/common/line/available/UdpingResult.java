/*
 * Holds the average round-trip time and loss of one UDP probe; @Keep stops code shrinking from
 * removing or renaming it.
 */
package com.melnovio.common.line.available;

import androidx.annotation.Keep;

import com.tordevio.core.entity.IEntity;

@Keep
public class UdpingResult implements IEntity {

    public long avgRtt;
    public long loss;

    public UdpingResult(long avgRtt, long loss) {
        this.avgRtt = avgRtt;
        this.loss = loss;
    }

    @Override
    public String toString() {
        return "UdpingResult{" +
                "avgRtt=" + avgRtt +
                ", loss=" + loss +
                '}';
    }
}
