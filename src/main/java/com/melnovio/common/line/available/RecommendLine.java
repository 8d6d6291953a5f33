/*
 * Pairs a line id with a time value; @Keep stops code shrinking from removing or renaming it.
 */
package com.melnovio.common.line.available;

import androidx.annotation.Keep;

@Keep
public class RecommendLine {
    public Integer lineId;
    public long time;

    public RecommendLine(Integer lineId, long time) {
        this.lineId = lineId;
        this.time = time;
    }
}
