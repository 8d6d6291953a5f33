/*
 * Turns the values set through the setters into the trojan client JSON: a TrojanInfo with run type
 * client, a loopback listener, the server, one password and the TLS and TCP settings, serialized
 * by JsonUtils.
 */
package com.dralarex.shadowsocks.trojan;

import com.tordevio.core.util.JsonUtils;

import java.util.Collections;

/**
 * Client config for the trojan core when the server sends no trojan JSON: local SOCKS port,
 * server address and password, written as a TrojanInfo tree.
 */
public class TrojanConfig {
    /**
     * The port of the local listener on 127.0.0.1.
     */
    private int localPort;
    private boolean enableIpv6;
    private String remoteAddr;
    private int remotePort;
    private String password;

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String generateTrojanConfigJSON() {
        TrojanInfo info = new TrojanInfo();
        info.setRun_type("client");
        info.setLocal_addr("127.0.0.1");
        info.setLocal_port(localPort);
        info.setRemote_addr(remoteAddr);
        info.setRemote_port(remotePort);
        // The password goes in as a one-element list.
        info.setPassword(Collections.singletonList(password));
        info.setLog_level(1);
        TrojanInfo.SslBean ssl = new TrojanInfo.SslBean();
        ssl.setVerify(true);
        ssl.setVerify_hostname(true);
        // Certificate and host name checks are on, and the SNI is the server address.
        ssl.setSni(remoteAddr);
        info.setSsl(ssl);
        TrojanInfo.TcpBean tcp = new TrojanInfo.TcpBean();
        tcp.setNo_delay(true);
        tcp.setKeep_alive(true);
        // prefer_ipv4 is the inverse of enableIpv6, so with the field at its default false, IPv4
        // is preferred.
        tcp.setPrefer_ipv4(!enableIpv6);
        info.setTcp(tcp);
        return JsonUtils.toJson(info);
    }
}
