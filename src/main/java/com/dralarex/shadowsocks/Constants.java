/*
 * Holds the shared constant tables: route and protocol names, state codes, stop reasons, store
 * keys, message prefixes and network defaults. Most members are public static but not final, so
 * other code may reassign them; Path.BASE and Path.EXE stay null until FobSs.init fills them from
 * the application info. BaseService compares against the State codes and matches process messages
 * by the prefix strings.
 */
package com.dralarex.shadowsocks;

import java.io.File;

public class Constants {

    /**
     * Route mode names; BaseService.changeModel passes its route string straight to SsOperator.
     */
    public static class Route {
        public static String ALL = "all";
        public static String BYPASS_LAN = "bypass-lan";
        public static String BYPASS_CHN = "bypass-china";
        public static String BYPASS_LAN_CHN = "bypass-lan-china";
        public static String AI_PROXY = "ai";
    }

    /**
     * 自动连接
     */
    public static class AutoConnect {
        public static String AUTO_ON = "on";
        public static String AUTO_OFF = "off";
    }

    /**
     * BASE is the app data directory and EXE the native library directory once FobSs.init runs;
     * getSockPath gives BASE/sock_path, and with BASE still null the File constructor uses the
     * child alone, resolving sock_path against the working directory.
     */
    public static class Path {
        public static String BASE;
        public static String EXE;

        public static String getSockPath() {
            return new File(Constants.Path.BASE, "sock_path").getAbsolutePath();
        }
    }

    /**
     * State codes as used by BaseService: CONNECTING and STOPPING block new starts and stops,
     * ERROR, DEAD, SYSTEM_ERROR and SSW_TIME_OUT count as disconnects in intoState, and getSSState
     * turns CONNECTED into DEAD when the process is gone. The values must stay distinct since they
     * are compared with ==.
     */
    public static class State {
        public static int INIT = 0;
        public static int CONNECTING = 1;
        public static int CONNECTED = 2;
        public static int STOPPING = 3;
        public static int STOPPED = 4;
        public static int ERROR = 5;
        public static int DEAD = 6;//ss二进制被强杀
        public static int NOT_SUPPORT_APP = 7;
        public static int SYSTEM_ERROR = 8;
        public static int SSW_TIME_OUT = 9;//ssw链接超时
        public static int CHANGE_TO_UDP = 10;//走udp中转
    }

    /**
     * Reasons passed to stopRunner; a client's stop call uses MANUALLY.
     */
    public static class StopReason {
        public static int MANUALLY = 1; // we press the disconnection button
        public static int INVALID_CONFIG = 2; // the config for the tunnel is invalid
        public static int ERROR = 3; // error happens out of the processes
        public static int CLOCK = 4; //时间错误导致服务停止
        public static int KILL_SWITCH = 5; //拦截服务停止利于销毁
        public static int SERVICE_START = 6; //服务运行时被系统命令停止过（重启）
        public static int REVOKE = 7;
    }

    public static class Action {
        public static String SERVICE = "com.idotools.vpn.SERVICE";
        public static String CLOSE = "com.idotools.vpn.CLOSE";
    }

    public enum Msg {
        CONNECT_FINISH,
        CONNECT_SUCCESS,
        CONNECT_FAIL,
        VPN_ERROR
    }

    /**
     * Field names and stored key strings differ in places, for example localPort is "port" and
     * proxied is "Proxyed", so look up the string, not the field name.
     */
    public static class Key {
        public static String profileName = "profileName";
        public static String proxy = "proxy";
        public static String remotePort = "remotePort";
        public static String localPort = "port";
        public static String sitekey = "password";
        public static String encMethod = "encMethod";
        public static String proxyedApps = "proxyedApps";
        public static String isGFWList = "isGFWList";
        public static String isGlobalProxy = "isGlobalProxy";
        public static String isBypassApps = "isBypassApps";
        public static String isRoot = "isRoot";
        public static String isAutoConnect = "isAutoConnect";
        public static String proxied = "Proxyed";
        public static String isNAT = "isNAT";
        public static String isUdpDns = "isUdpDns";
        public static String route = "route";
        public static String profileId = "profileId";
        public static String status = "status";
        public static String isRunning = "isRunning";
        public static String isTrafficStat = "isTrafficStat";
    }

    public static class Executable {
        public static String PDNSD = "pdnsd";
        public static String REDSOCKS = "redsocks";
        public static String SS_LOCAL = "ss-local";
        public static String SS_TUNNEL = "ss-tunnel";
        public static String IPTABLES = "iptables";
        public static String TUN2SOCKS = "tun2socks";
    }

    /**
     * PRIVATE_VLAN and PRIVATE_VLAN6 are format templates whose %s fills the last group, so
     * formatting PRIVATE_VLAN with "1" gives 26.26.26.1. The MTU is 1500 bytes and every DNS
     * resolver here uses port 53.
     */
    public static class Default {
        public static String PRIVATE_VLAN = "26.26.26.%s";
        public static String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";
        public static int VPN_MTU = 1500;

        public static int LOCAL_PORT = 1080;

        public static String GOOGLE_DNS = "8.8.8.8";

        public static int GOOGLE_DNS_PORT = 53;
        // 223.5.5.5  阿里

        public static String CHINA_ALI_DNS = "223.5.5.5";

        public static int CHINA_ALI_DNS_PORT = 53;

        public static String CLOUDFLARE_DNS = "1.1.1.1";

        public static int CLOUDFLARE_DNS_PORT = 53;
    }

    /**
     * Protocol labels; SUPPORT_METHOD lists the supported cipher names.
     */
    public static class Proto {

        public static final String AUTO = "auto";
        public static final String SSW = "SSW";
        public static final String SS = "SS";
        public static final String GTS = "GTS";
        public static final String Smartun = "SMARTUN";
        public static final String TROJAN = "TROJAN";

        // 说明支持的加密方式
        public static final String[] SUPPORT_METHOD = {
                "chacha20-ietf-poly1305",
                "aes-256-gcm",
                "aes-128-gcm",
        };
    }

    public static String DEVICE_TV = "tv";
    public static String DEVICE_ANDROID = "Android";
    public static final String PRFES_IS_SUPPORT_BYPASS_APP = "PRFES_IS_SUPPORT_BYPASS_APP";
    /**
     * Prefixes that changeProcess checks with startsWith in the order ERROR_HEAD, SSW_EXP_HEAD,
     * ERROR_RETRY; the whole message, prefix included, is what reaches the client.
     */
    public static final String ERROR_HEAD = "error:";
    public static final String SSW_EXP_HEAD = "ssw-error:";
    public static final String ERROR_RETRY = "retry:";

    public static String LANG_CN = "cn";
    public static String LANG_EN = "en";

    public static String colorORG = "colorvpn";
    public static String proORG = "transocks_pro";
    public static String normalORG = "transocks";
    public static String svpnORG = "svpn";
    public static String shvpnORG = "shanhai";
    public static String tvORG = "transocks_pro";


    public static String colorAppId = "COLOR_APP_ID";
    public static String proAppId = "PRO_APP_ID";
    public static String normalAppId = "NORMAL_APP_ID";
    public static String svpnAppId = "SVPN_APP_ID";
    public static String shvpnAppId = "SHVPN_APP_ID";
    public static String tvAppId = "TV_APP_ID";

    public static String bksOfficial = "transocksv1.bks";
    public static String bksOfficialPwd = "OFFICIAL_BKS_PASSWORD";

    public static String bksArrow = "arrow.bks";
    public static String bksArrowPwd = "ARROW_BKS_PASSWORD";

    public static String bksSH = "transocksv1.bks";
    public static String bksSHPwd = "SH_BKS_PASSWORD";

    /**
     * Interface fields are implicitly public static final. CURRENT_STATE is written on every
     * intoState and deleted on each start; the two _MS_LONG keys hold System.currentTimeMillis
     * values; CUSTOM_CONNECT_TOKEN gets a new random UUID string per start.
     */
    public interface StoreKeys {
        String CURRENT_STATE = "current-state";
        String CUSTOM_CONNECT_TOKEN = "custom_connect_token";

        String CONNECTED_BEGIN_MS_LONG = "connected-begin-ms";
        String DISCONNECTED_MS_LONG = "disconnect-ms";

        String LOCAL_PORT = "local-port";

        String TEST_DNS_IP = "test-dns-ip";
        String TEST_DNS_PORT = "test-dns-port";
    }

    public static class Route_PATH {
        public static String BYPASS = "bypass";
        public static String ALL = "all";
        public static String OLD = "old";
    }

}
