/*
 * Value object holding the outcome of a line check, with success first and the line it refers to.
 */
package com.melnovio.common.line.available;

import com.melnovio.common.line.entity.LineInfo;

public class AvailableResult {
    public LineInfo lineInfo;
    public boolean success;

    public AvailableResult(boolean success, LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        this.success = success;
    }

    @Override
    public String toString() {
        // Reads lineInfo.ipaddr, so lineInfo must not be null when this is called.
        return "AvailableResult{" +
                "success=" + success +
                ", ip='" + lineInfo.ipaddr +
                '}';
    }

    enum REASON {
        TCP_FAIL,
        TCP_TIMEOUT,
        UDP_FAIL,
        UDP_TIMEOUT
    }
}
