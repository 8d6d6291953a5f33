package com.melnovio.common.api.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hosts excluded from a host test run (those that failed), with aliases so that a line tried as
 * "ip:8443" also excludes its bare ip.
 */
public class HostRegistry {
    /** The run is a startup/failure retry (set by UrlSpeedTester). */
    public boolean failed;
    /** The run was forced after an earlier one. */
    public boolean updated;

    private final Set<String> hosts = new HashSet<>();
    private final Map<String, String> aliases = new HashMap<>();

    public synchronized void addAlias(String alias, String host) {
        aliases.put(host, alias);
    }

    public synchronized boolean containsHost(String host) {
        return hosts.contains(host);
    }

    public synchronized void addHost(String host) {
        hosts.add(host);
    }

    /** Excludes host and the alias it was registered with. */
    public synchronized void markWithAlias(String host) {
        hosts.add(host);
        String alias = aliases.get(host);
        if (alias != null) hosts.add(alias);
    }
}
