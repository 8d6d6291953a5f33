// Stand-in for the Clash core's proxy group model: its proxies and the one now selected.
package com.github.kr328.clash.core.model;

import java.util.List;

public class ProxyGroup {
    private final String type;
    private final List<Proxy> proxies;
    private final String now;

    public ProxyGroup(String type, List<Proxy> proxies, String now) {
        this.type = type;
        this.proxies = proxies;
        this.now = now;
    }

    public String getType() {
        return type;
    }

    public List<Proxy> getProxies() {
        return proxies;
    }

    /** Name of the proxy the group uses now. */
    public String getNow() {
        return now;
    }
}
