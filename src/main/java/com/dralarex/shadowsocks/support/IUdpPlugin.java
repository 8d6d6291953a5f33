/*
 * Plugin contract where callers check isSupported before running startBriviLia against a host and
 * port.
 */
package com.dralarex.shadowsocks.support;

public interface IUdpPlugin {

    boolean isSupported();

    BriviLiaResult startBriviLia(String host, int port, int count, int interval) throws Exception;
}
