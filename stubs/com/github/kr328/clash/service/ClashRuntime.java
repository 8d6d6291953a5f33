// Stand-in for the Clash core as run by ClashService/TunService: loads the active profile
// (ServiceStore + the profile's config.yaml), checks it has proxies and a url-test group, opens
// its socks-port (engine.LocalProxy), health-checks each proxy by a TCP connect to its server
// (delay in ms, 65535 when it fails; only servers on this machine are reached) and uses the
// fastest, reports started/stopped/events by broadcast, and stops on
// <pkg>.intent.action.CLASH_REQUEST_STOP. Rules and DNS are not applied.
package com.github.kr328.clash.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.ServiceComponent;
import com.github.kr328.clash.service.expose.ServiceComponents;
import com.github.kr328.clash.service.store.ServiceStore;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import engine.LocalProxy;

public class ClashRuntime {
    public static final String STARTED = "CLASH_STARTED";
    public static final String STOPPED = "CLASH_STOPPED";
    public static final String EVENT = "CLASH_EVENT";
    public static final String RECREATED = "SERVICE_RECREATED";
    public static final String REQUEST_STOP = "CLASH_REQUEST_STOP";
    public static final String EXTRA_CAUSE = "cause";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_MESSAGE = "message";
    private static final int FAILED_DELAY = 65535;

    static volatile ClashRuntime current;

    public static class Node {
        public final String name;
        public final String type;
        public final String server;
        public final int port;

        Node(String name, String type, String server, int port) {
            this.name = name;
            this.type = type;
            this.server = server;
            this.port = port;
        }
    }

    private final Service service;
    private final List<Node> nodes;
    private final String groupName;
    private final String groupType;
    private final Map<String, Integer> delays = new LinkedHashMap<>();
    private final LocalProxy proxy;
    private final BroadcastReceiver stopReceiver;
    private final ServiceComponent component;
    private volatile String now;
    private volatile boolean running = true;

    public static String action(Context context, String name) {
        return context.getApplicationContext().getPackageName() + ".intent.action." + name;
    }

    public static String permission(Context context) {
        return context.getApplicationContext().getPackageName() + ".permission.RECEIVE_BROADCASTS";
    }

    private static SharedPreferences status(Context context) {
        return context.getApplicationContext().getSharedPreferences("clash_status", Context.MODE_PRIVATE);
    }

    public static boolean isRunning(Context context) {
        return status(context).getBoolean("running", false);
    }

    public static ClashRuntime getCurrent() {
        return current;
    }

    static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()), permission(context));
    }

    /** Loads the active profile and opens the core's port; throws with the cause when it can't. */
    static ClashRuntime start(Service service) throws Exception {
        UUID uuid = new ServiceStore(service).getActiveProfile();
        if (uuid == null) throw new IllegalStateException("no profile selected");
        File file = ClashKt.getProfileConfigFile(service, uuid);
        String yaml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new ClashRuntime(service, yaml);
    }

    private ClashRuntime(Service service, String yaml) throws Exception {
        this.service = service;
        // A profile without socks-port fails to start here, whereas Clash itself starts without
        // one.
        Matcher port = Pattern.compile("(?m)^socks-port:\\s*(\\d+)").matcher(yaml);
        if (!port.find()) throw new IllegalArgumentException("profile has no socks-port");
        // Found by plain text search, so proxies must come before proxy-groups and neither key may
        // open the file, though YAML key order means nothing to Clash.
        int groups = yaml.indexOf("\nproxy-groups:");
        int proxies = yaml.indexOf("\nproxies:");
        if (proxies < 0 || groups < proxies) throw new IllegalArgumentException("profile has no proxies");
        nodes = parseNodes(yaml.substring(proxies, groups));
        if (nodes.isEmpty()) throw new IllegalArgumentException("profile has no proxies");
        // Only the first entry under proxy-groups becomes the group; Clash exposes every group of
        // the profile, so the others are dropped here.
        Matcher group = Pattern.compile("- name:\\s*\"?([^\"\\n]+)\"?\\s*\\n\\s*type:\\s*(\\S+)").matcher(yaml.substring(groups));
        if (!group.find()) throw new IllegalArgumentException("profile has no proxy group");
        groupName = group.group(1).trim();
        groupType = group.group(2).trim();
        now = nodes.get(0).name;
        proxy = new LocalProxy(Integer.parseInt(port.group(1)));
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ClashRuntime.this.service.stopSelf();
            }
        };
        service.registerReceiver(stopReceiver, new IntentFilter(action(service, REQUEST_STOP)), permission(service), null, Context.RECEIVER_NOT_EXPORTED);
        ServiceComponent.Factory factory = ServiceComponents.factory;
        component = factory != null ? factory.create(service) : null;
        if (component != null) component.onAttach(service);
        current = this;
        status(service).edit().putBoolean("running", true).commit();
        broadcast(service, new Intent(action(service, STARTED)));
        healthCheck(true);
    }

    /**
     * Reads only block-style entries whose keys sit four spaces deep and have type, server and
     * port; Clash parses full YAML, so flow-style entries such as - { name: a, ... } are skipped
     * here.
     */
    private static List<Node> parseNodes(String section) {
        List<Node> list = new ArrayList<>();
        Matcher m = Pattern.compile("- name:\\s*\"?([^\"\\n]+)\"?((?:\\n {4}\\S.*)*)").matcher(section);
        while (m.find()) {
            String body = m.group(2);
            String type = field(body, "type");
            String server = field(body, "server");
            String port = field(body, "port");
            if (type != null && server != null && port != null) {
                list.add(new Node(m.group(1).trim(), type, server, Integer.parseInt(port)));
            }
        }
        return list;
    }

    private static String field(String body, String key) {
        Matcher m = Pattern.compile("(?m)^ {4}" + key + ":\\s*(\\S+)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Tests every proxy in the background; announceStart sends health_check_process_start first. */
    public void healthCheck(boolean announceStart) {
        Thread t = new Thread(() -> {
            if (announceStart) event("health_check_process_start", groupName);
            String best = null;
            int bestDelay = FAILED_DELAY;
            for (Node node : nodes) {
                int delay = connectTime(node.server, node.port, 5000);
                synchronized (delays) {
                    delays.put(node.name, delay);
                }
                if (best == null || delay < bestDelay) {
                    best = node.name;
                    bestDelay = delay;
                }
            }
            // The fastest proxy is chosen whatever the group type, while in Clash a select group
            // keeps the chosen proxy after a delay test.
            now = best;
            if (running) event("health_check_process_done", groupName);
        }, "clash-health-check");
        t.setDaemon(true);
        t.start();
    }

    /** TCP connect time in ms, or 65535 when it fails. */
    public static int connectTime(String host, int port, int timeout) {
        if (!LocalProxy.isLocal(host)) return FAILED_DELAY;
        long start = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeout);
            return (int) Math.max(1, (System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            return FAILED_DELAY;
        }
    }

    private void event(String event, String message) {
        broadcast(service, new Intent(action(service, EVENT)).putExtra(EXTRA_EVENT, event).putExtra(EXTRA_MESSAGE, message));
    }

    public List<String> groupNames() {
        List<String> names = new ArrayList<>();
        names.add(groupName);
        return names;
    }

    public ProxyGroup group(String name) {
        if (!groupName.equals(name)) return null;
        List<Proxy> list = new ArrayList<>();
        synchronized (delays) {
            for (Node node : nodes) {
                Integer delay = delays.get(node.name);
                list.add(new Proxy(node.name, node.type, delay == null ? 0 : delay));
            }
        }
        return new ProxyGroup(groupType, list, now);
    }

    public long getTx() {
        return proxy.getTx();
    }

    public long getRx() {
        return proxy.getRx();
    }

    public int getSocksPort() {
        return proxy.getPort();
    }

    /** Stops the core; a non-empty cause reports a failure, null a normal stop. */
    void stop(String cause) {
        if (!running) return;
        running = false;
        proxy.close();
        try {
            service.unregisterReceiver(stopReceiver);
        } catch (Exception ignored) {
        }
        if (component != null) component.onDetach(service);
        if (current == this) current = null;
        status(service).edit().putBoolean("running", false).commit();
        broadcast(service, new Intent(action(service, STOPPED)).putExtra(EXTRA_CAUSE, cause));
    }

    /** A start that failed before a runtime existed. */
    static void reportFailure(Service service, String cause) {
        status(service).edit().putBoolean("running", false).commit();
        broadcast(service, new Intent(action(service, STOPPED)).putExtra(EXTRA_CAUSE, cause));
    }
}
