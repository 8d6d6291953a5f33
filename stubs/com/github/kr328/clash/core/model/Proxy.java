// Stand-in for the Clash core's proxy model (com.github.kr328.clash.core.model.Proxy): one proxy of
// a group with its last measured delay in ms (0 = not tested, 65535 = failed).
package com.github.kr328.clash.core.model;

public class Proxy {
    private final String name;
    private final String type;
    private final int delay;

    public Proxy(String name, String type, int delay) {
        this.name = name;
        this.type = type;
        this.delay = delay;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getDelay() {
        return delay;
    }
}
