package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.app.entity.IpInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Collections;

import rxhttp.RxHttp;
import server.StandInServer;

/**
 * The app's API client, built from its start settings, resolves a named API host through the
 * DNS-over-HTTPS endpoint of the doh_url setting (the stand-in server's) and keeps the answer.
 */
@RunWith(AppTestRunner.class)
public class DohStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // JDK TLS set up before Robolectric installs Conscrypt (see AdTestCase), so the server answers.
        javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void namedApiHostResolvesThroughTheStandInDoh() throws Exception {
        HttpClientHolder.getInstance(RuntimeEnvironment.getApplication());
        StandInServer.clearRecord();

        IpInfo info = RxHttp.get("https://standin.local:18443/api/1/ip").asResponse(IpInfo.class).blockingFirst();

        assertTrue(info.isSuccess());
        assertTrue(StandInServer.record().toString(), StandInServer.record().contains("GET /dns-query"));
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")),
                HttpsDnsResolver.INSTANCE.findRecord("standin.local").dnsAddress);
    }
}
