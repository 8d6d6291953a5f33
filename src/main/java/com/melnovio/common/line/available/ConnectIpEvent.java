/*
 * Event object carrying a single IP address string in connectIp.
 */
package com.melnovio.common.line.available;

public class ConnectIpEvent {
    public String connectIp;

    public ConnectIpEvent(String connectIp) {
        this.connectIp = connectIp;
    }
}
