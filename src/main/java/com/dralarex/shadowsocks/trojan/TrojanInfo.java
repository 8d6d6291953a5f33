/*
 * A mutable tree of plain value holders: one top-level object whose fields are scalars, lists and
 * references to several static nested holder classes, some of which nest further. Every accessor
 * only reads or writes one field, with no validation, copying or derived state, so the object is
 * exactly what callers put in. Nothing is filled in by construction: primitive fields start at 0
 * or false and every reference, including each nested holder, starts as null until its setter
 * runs. Callers build the tree top-down by creating each nested holder and handing it to the
 * parent's setter, and readers must null-check at each level.
 */
package com.dralarex.shadowsocks.trojan;

import java.util.List;

/**
 * Has only the implicit no-argument constructor, so an instance starts with all ports and timeouts
 * at 0, all flags false and every string, list and nested holder null. The getters use the get/is
 * prefix plus the snake_case field name, so JavaBean introspection reports property names
 * identical to the field names, for example run_type.
 */
public class TrojanInfo {

    private String run_type;
    private String local_addr;
    /**
     * No range check anywhere: any int, including 0 or negatives, is stored as given. The same
     * holds for remote_port and udp_timeout.
     */
    private int local_port;
    private String remote_addr;
    private int remote_port;
    /**
     * Boxed Integer rather than int, so null (never set) stays distinct from an explicit 0.
     * Unboxing the getter's result into an int while it is null throws NullPointerException.
     */
    private Integer log_level;
    /**
     * These nested holders are shared by reference: the setter stores the caller's object, so
     * later changes made through either reference are seen by both.
     */
    private SslBean ssl;
    private TcpBean tcp;
    private MysqlBean mysql;
    /**
     * Wildcard element type: the setter accepts a list of any element type, and elements read back
     * are typed only as Object, so callers must cast. A List<?> also cannot take new elements
     * except null.
     */
    private List<?> password;
    private MuxBean mux;
    private WebsocketBean websocket;
    private ShadowsocksBean shadowsocks;
    private int udp_timeout;
    private RouterBean router;
    private ApiBean api;
    private String log_file;
    /**
     * Primitive boolean, so an unset value reads as false and cannot be told apart from an
     * explicit false.
     */
    private boolean disable_http_check;
    private TransportPluginBean transport_plugin;
    private ForwardProxyBean forward_proxy;


    public String getRun_type() {
        return run_type;
    }

    public void setRun_type(String run_type) {
        this.run_type = run_type;
    }

    public String getLocal_addr() {
        return local_addr;
    }

    public void setLocal_addr(String local_addr) {
        this.local_addr = local_addr;
    }

    public int getLocal_port() {
        return local_port;
    }

    public void setLocal_port(int local_port) {
        this.local_port = local_port;
    }

    public String getRemote_addr() {
        return remote_addr;
    }

    public void setRemote_addr(String remote_addr) {
        this.remote_addr = remote_addr;
    }

    public int getRemote_port() {
        return remote_port;
    }

    public void setRemote_port(int remote_port) {
        this.remote_port = remote_port;
    }

    /**
     * May return null; see the field note about unboxing.
     */
    public Integer getLog_level() {
        return log_level;
    }

    public void setLog_level(Integer log_level) {
        this.log_level = log_level;
    }

    public SslBean getSsl() {
        return ssl;
    }

    public void setSsl(SslBean ssl) {
        this.ssl = ssl;
    }

    public TcpBean getTcp() {
        return tcp;
    }

    public void setTcp(TcpBean tcp) {
        this.tcp = tcp;
    }

    public MysqlBean getMysql() {
        return mysql;
    }

    public void setMysql(MysqlBean mysql) {
        this.mysql = mysql;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the result alter this
     * object's state.
     */
    public List<?> getPassword() {
        return password;
    }

    /**
     * Keeps the caller's list reference; later edits to that list by the caller show up here too.
     * Passing null is accepted and clears the value.
     */
    public void setPassword(List<?> password) {
        this.password = password;
    }

    public MuxBean getMux() {
        return mux;
    }

    public void setMux(MuxBean mux) {
        this.mux = mux;
    }

    public WebsocketBean getWebsocket() {
        return websocket;
    }

    public void setWebsocket(WebsocketBean websocket) {
        this.websocket = websocket;
    }

    public ShadowsocksBean getShadowsocks() {
        return shadowsocks;
    }

    public void setShadowsocks(ShadowsocksBean shadowsocks) {
        this.shadowsocks = shadowsocks;
    }

    public int getUdp_timeout() {
        return udp_timeout;
    }

    public void setUdp_timeout(int udp_timeout) {
        this.udp_timeout = udp_timeout;
    }

    public RouterBean getRouter() {
        return router;
    }

    public void setRouter(RouterBean router) {
        this.router = router;
    }

    public ApiBean getApi() {
        return api;
    }

    public void setApi(ApiBean api) {
        this.api = api;
    }

    public String getLog_file() {
        return log_file;
    }

    public void setLog_file(String log_file) {
        this.log_file = log_file;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean, which keeps bean introspection
     * reporting the property as disable_http_check.
     */
    public boolean isDisable_http_check() {
        return disable_http_check;
    }

    public void setDisable_http_check(boolean disable_http_check) {
        this.disable_http_check = disable_http_check;
    }

    public TransportPluginBean getTransport_plugin() {
        return transport_plugin;
    }

    public void setTransport_plugin(TransportPluginBean transport_plugin) {
        this.transport_plugin = transport_plugin;
    }

    public ForwardProxyBean getForward_proxy() {
        return forward_proxy;
    }

    public void setForward_proxy(ForwardProxyBean forward_proxy) {
        this.forward_proxy = forward_proxy;
    }

    /**
     * Static nested class, so it can be created without an enclosing TrojanInfo instance and
     * attached through setSsl. It holds only its own fields, with the same defaults as the outer
     * class: false, 0 or null.
     */
    public static class SslBean {
        private boolean verify;
        private boolean verify_hostname;
        private String cert;
        private String cipher;
        private String sni;
        /**
         * Unlike the wildcard lists elsewhere, this list is typed as String, so elements read back
         * need no cast.
         */
        private List<String> alpn;
        private boolean reuse_session;
        private boolean session_ticket;
        private boolean prefer_server_cipher;
        private String curves;
        private String key;
        private String fallback_addr;
        /**
         * Plain int with no range check; an unset value reads as 0.
         */
        private int fallback_port;
        private String plain_http_response;
        /**
         * Kept as a plain String and returned unchanged by its getter; nothing here masks or
         * clears it.
         */
        private String key_password;
        private String fingerprint;

        public boolean isVerify() {
            return verify;
        }

        public void setVerify(boolean verify) {
            this.verify = verify;
        }

        public boolean isVerify_hostname() {
            return verify_hostname;
        }

        public void setVerify_hostname(boolean verify_hostname) {
            this.verify_hostname = verify_hostname;
        }

        public String getCert() {
            return cert;
        }

        public void setCert(String cert) {
            this.cert = cert;
        }

        public String getCipher() {
            return cipher;
        }

        public void setCipher(String cipher) {
            this.cipher = cipher;
        }

        public String getSni() {
            return sni;
        }

        public void setSni(String sni) {
            this.sni = sni;
        }

        public List<String> getAlpn() {
            return alpn;
        }

        public void setAlpn(List<String> alpn) {
            this.alpn = alpn;
        }

        public boolean isReuse_session() {
            return reuse_session;
        }

        public void setReuse_session(boolean reuse_session) {
            this.reuse_session = reuse_session;
        }

        public boolean isSession_ticket() {
            return session_ticket;
        }

        public void setSession_ticket(boolean session_ticket) {
            this.session_ticket = session_ticket;
        }

        public boolean isPrefer_server_cipher() {
            return prefer_server_cipher;
        }

        public void setPrefer_server_cipher(boolean prefer_server_cipher) {
            this.prefer_server_cipher = prefer_server_cipher;
        }

        public String getCurves() {
            return curves;
        }

        public void setCurves(String curves) {
            this.curves = curves;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getFallback_addr() {
            return fallback_addr;
        }

        public void setFallback_addr(String fallback_addr) {
            this.fallback_addr = fallback_addr;
        }

        public int getFallback_port() {
            return fallback_port;
        }

        public void setFallback_port(int fallback_port) {
            this.fallback_port = fallback_port;
        }

        public String getPlain_http_response() {
            return plain_http_response;
        }

        public void setPlain_http_response(String plain_http_response) {
            this.plain_http_response = plain_http_response;
        }

        public String getKey_password() {
            return key_password;
        }

        public void setKey_password(String key_password) {
            this.key_password = key_password;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Three independent flags that all default to false when never set.
     */
    public static class TcpBean {
        private boolean no_delay;
        private boolean keep_alive;
        private boolean prefer_ipv4;


        public boolean isNo_delay() {
            return no_delay;
        }

        public void setNo_delay(boolean no_delay) {
            this.no_delay = no_delay;
        }

        public boolean isKeep_alive() {
            return keep_alive;
        }

        public void setKeep_alive(boolean keep_alive) {
            this.keep_alive = keep_alive;
        }

        public boolean isPrefer_ipv4() {
            return prefer_ipv4;
        }

        public void setPrefer_ipv4(boolean prefer_ipv4) {
            this.prefer_ipv4 = prefer_ipv4;
        }
    }

    /**
     * Its password is a single String and is separate from the outer class's password list;
     * setting one does not touch the other.
     */
    public static class MysqlBean {
        private boolean enabled;
        private String server_addr;
        private int server_port;
        private String database;
        private String username;
        private String password;
        /**
         * An int, so an unset rate reads as 0; nothing here gives 0 any special meaning.
         */
        private int check_rate;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getServer_addr() {
            return server_addr;
        }

        public void setServer_addr(String server_addr) {
            this.server_addr = server_addr;
        }

        public int getServer_port() {
            return server_port;
        }

        public void setServer_port(int server_port) {
            this.server_port = server_port;
        }

        public String getDatabase() {
            return database;
        }

        public void setDatabase(String database) {
            this.database = database;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getCheck_rate() {
            return check_rate;
        }

        public void setCheck_rate(int check_rate) {
            this.check_rate = check_rate;
        }
    }

    /**
     * The enabled flag does not gate the other fields; concurrency and idle_timeout can be read
     * and written whatever its value.
     */
    public static class MuxBean {
        private boolean enabled;
        private int concurrency;
        private int idle_timeout;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getConcurrency() {
            return concurrency;
        }

        public void setConcurrency(int concurrency) {
            this.concurrency = concurrency;
        }

        public int getIdle_timeout() {
            return idle_timeout;
        }

        public void setIdle_timeout(int idle_timeout) {
            this.idle_timeout = idle_timeout;
        }
    }

    /**
     * As in the other holders with an enabled flag, the flag and the strings are stored
     * independently, and the strings stay null until set.
     */
    public static class WebsocketBean {
        private boolean enabled;
        private String path;
        private String host;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }
    }

    /**
     * Holds the method and password strings plus an enabled flag, none of them checked or linked
     * to the others.
     */
    public static class ShadowsocksBean {
        private boolean enabled;
        private String method;
        private String password;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * The three lists use the wildcard element type, so their contents come back as Object. Each
     * list is kept by reference, and each stays null until its setter runs, as do the four
     * strings.
     */
    public static class RouterBean {
        private boolean enabled;
        private List<?> block;
        private List<?> bypass;
        private List<?> proxy;
        private String default_policy;
        private String domain_strategy;
        private String geoip;
        private String geosite;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public List<?> getBlock() {
            return block;
        }

        public void setBlock(List<?> block) {
            this.block = block;
        }

        public List<?> getBypass() {
            return bypass;
        }

        public void setBypass(List<?> bypass) {
            this.bypass = bypass;
        }

        public List<?> getProxy() {
            return proxy;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public String getDefault_policy() {
            return default_policy;
        }

        public void setDefault_policy(String default_policy) {
            this.default_policy = default_policy;
        }

        public String getDomain_strategy() {
            return domain_strategy;
        }

        public void setDomain_strategy(String domain_strategy) {
            this.domain_strategy = domain_strategy;
        }

        public String getGeoip() {
            return geoip;
        }

        public void setGeoip(String geoip) {
            this.geoip = geoip;
        }

        public String getGeosite() {
            return geosite;
        }

        public void setGeosite(String geosite) {
            this.geosite = geosite;
        }
    }

    /**
     * Its ssl field points to a different class, SslBeanX, from the outer class's SslBean, so the
     * two trees cannot be swapped or assigned to each other.
     */
    public static class ApiBean {
        private boolean enabled;
        private String api_addr;
        private int api_port;
        /**
         * Null until setSsl is called, so api.getSsl().isEnabled() throws NullPointerException on
         * a fresh ApiBean.
         */
        private SslBeanX ssl;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getApi_addr() {
            return api_addr;
        }

        public void setApi_addr(String api_addr) {
            this.api_addr = api_addr;
        }

        public int getApi_port() {
            return api_port;
        }

        public void setApi_port(int api_port) {
            this.api_port = api_port;
        }

        public SslBeanX getSsl() {
            return ssl;
        }

        public void setSsl(SslBeanX ssl) {
            this.ssl = ssl;
        }

        /**
         * A static class nested two levels deep; from outside it is written
         * TrojanInfo.ApiBean.SslBeanX. It carries fewer fields than SslBean and adds verify_client
         * and client_cert.
         */
        public static class SslBeanX {
            private boolean enabled;
            private String key;
            private String cert;
            private boolean verify_client;
            /**
             * Wildcard list kept by reference, like the others; elements read back are typed only
             * as Object.
             */
            private List<?> client_cert;

            public boolean isEnabled() {
                return enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getCert() {
                return cert;
            }

            public void setCert(String cert) {
                this.cert = cert;
            }

            public boolean isVerify_client() {
                return verify_client;
            }

            public void setVerify_client(boolean verify_client) {
                this.verify_client = verify_client;
            }

            public List<?> getClient_cert() {
                return client_cert;
            }

            public void setClient_cert(List<?> client_cert) {
                this.client_cert = client_cert;
            }
        }
    }


    /**
     * Both arg and env are wildcard lists stored by reference. type, command and option are free
     * strings with no allowed-value check.
     */
    public static class TransportPluginBean {
        private boolean enabled;
        private String type;
        private String command;
        /**
         * Elements are untyped here, so any code building a command line from this list has to
         * convert each element itself.
         */
        private List<?> arg;
        private List<?> env;
        private String option;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public List<?> getArg() {
            return arg;
        }

        public void setArg(List<?> arg) {
            this.arg = arg;
        }

        public List<?> getEnv() {
            return env;
        }

        public void setEnv(List<?> env) {
            this.env = env;
        }

        public String getOption() {
            return option;
        }

        public void setOption(String option) {
            this.option = option;
        }
    }

    /**
     * Holds its own username and password strings, separate from those in MysqlBean and from the
     * top-level password list.
     */
    public static class ForwardProxyBean {
        private boolean enabled;
        private String proxy_addr;
        /**
         * Any int is accepted; an unset port reads as 0.
         */
        private int proxy_port;
        private String username;
        private String password;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getProxy_addr() {
            return proxy_addr;
        }

        public void setProxy_addr(String proxy_addr) {
            this.proxy_addr = proxy_addr;
        }

        public int getProxy_port() {
            return proxy_port;
        }

        public void setProxy_port(int proxy_port) {
            this.proxy_port = proxy_port;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
