package com.melnovio.common.connect;

import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.app.AppSettings;
import com.tordevio.core.util.PrefsUtils;

import org.junit.Test;

/**
 * An SS line (Protocol "TCP") benchmarks its DNS once connected: DnsSpeedTester asks the DNS server over
 * TCP and UDP through the engine's local SOCKS port and keeps the outcome per server (ss_dns_hit_test),
 * which decides UDP DNS at the next connect. The DNS server setting points at the stand-in's plain DNS.
 */
public class DnsBenchmarkTest extends ScenarioTest {
    @Test
    public void ssConnectBenchmarksDnsThroughTheLocalProxy() {
        Constants.Default.CLOUDFLARE_DNS = "127.0.0.1";
        Constants.Default.CLOUDFLARE_DNS_PORT = Integer.getInteger("standin.dnsPort", 18053);
        app.chooseProtocol(R.id.proto_tcp);
        // the server's experiment flag for one line a connect (the SS engine) instead of Clash's several
        AppSettings.getInstance().getAppInfo().experiment_always_conn_multi = false;
        app.connect();
        // TCP answered and more than half of the five UDP queries: one healthy run kept for the server
        AppLauncher.waitFor(app.launcher, () -> String.valueOf(PrefsUtils.getGlobalValue("ss_dns_hit_test", ""))
                .matches("@\\w+:1/1#"), 30000);
    }
}
