/*
 * Holds a connection configuration as a tree of plain objects. The top level carries the run mode,
 * the local and remote endpoints, logging and timeouts. Each nested static class models one
 * section, such as TLS, TCP options, multiplexing, routing rules or a forward proxy. Field names
 * are snake_case and carry no serialization annotations, so a reflection-based JSON mapper would
 * use them as keys exactly as written. @Keep on every class tells the Android shrinker not to
 * remove or rename them.
 */
package com.melnovio.common.connect.vpn.api;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class TrojanInfo {

    /**
     * All fields are public and are read or written directly, with no setters or defaults, so
     * unset numbers stay 0, booleans stay false and references stay null.
     */
    public String run_type;
    public String local_addr;
    public int local_port;
    public String remote_addr;
    public int remote_port;
    public int log_level;
    public String log_file;
    public SslBean ssl;
    public TcpBean tcp;
    public int udp_timeout;
    public boolean disable_http_check;
    /**
     * Declared as an untyped list, so its elements can be of any type and must be cast by whoever
     * reads them.
     */
    public List<?> password;
    public ShadowsocksBean shadowsocks;
    public MysqlBean mysql;
    public RouterBean router;
    public WebsocketBean websocket;
    public TransportPluginBean transport_plugin;
    public ForwardProxyBean forward_proxy;
    public MuxBean mux;
    public ApiBean api;

    /**
     * TLS settings for the connection; alpn is the only list in the whole tree typed as String,
     * while every other list uses a wildcard.
     */
    @Keep
    public static class SslBean {
        public boolean verify;
        public boolean verify_hostname;
        public String cert;
        public String cipher;
        public String sni;
        public boolean reuse_session;
        public boolean session_ticket;
        public String curves;
        public List<String> alpn;
        public boolean prefer_server_cipher;
        public String fallback_addr;
        public int fallback_port;
        public String key_password;
        public String key;
        public String plain_http_response;
        public String fingerprint;
    }

    @Keep
    public static class TcpBean {
        public boolean no_delay;
        public boolean keep_alive;
        public boolean prefer_ipv4;
    }

    @Keep
    public static class MuxBean {
        public boolean enabled;
        public int concurrency;
        public int idle_timeout;
    }

    @Keep
    public static class RouterBean {
        public boolean enabled;
        public String default_policy;
        public String domain_strategy;
        public String geoip;
        public String geosite;
        public List<?> bypass;
        public List<?> proxy;
        public List<?> block;
    }

    @Keep
    public static class WebsocketBean {
        public boolean enabled;
        public String path;
        public String host;
    }

    @Keep
    public static class ShadowsocksBean {
        public boolean enabled;
        public String method;
        public String password;
    }

    @Keep
    public static class TransportPluginBean {
        public boolean enabled;
        public String type;
        public String command;
        public String option;
        public List<?> arg;
        public List<?> env;
    }

    @Keep
    public static class ForwardProxyBean {
        public boolean enabled;
        public String proxy_addr;
        public int proxy_port;
        public String username;
        public String password;
    }

    @Keep
    public static class MysqlBean {
        public boolean enabled;
        public String server_addr;
        public int server_port;
        public String database;
        public String username;
        public String password;
        public int check_rate;
    }

    /**
     * Nests its own SslBeanX instead of reusing SslBean, so the API section's TLS options are a
     * separate and smaller set: enabled, key, cert, verify_client and client_cert.
     */
    @Keep
    public static class ApiBean {
        public boolean enabled;
        public String api_addr;
        public int api_port;
        public SslBeanX ssl;

        @Keep
        public static class SslBeanX {
            public boolean enabled;
            public String key;
            public String cert;
            public boolean verify_client;
            public List<?> client_cert;
        }
    }
}
