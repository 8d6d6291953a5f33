package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.api.host.HttpsDnsResolver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import server.StandInServer;

/**
 * From the start, the API host named in the settings (R.array.product_url), a name that only the
 * stand-in's DNS-over-HTTPS endpoint (doh_url) knows, is resolved through it, kept, and reached.
 */
@RunWith(AppTestRunner.class)
public class DohStartTest {
    private final AppLauncher launcher = new AppLauncher();

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void namedApiHostResolvesThroughTheStandInDoh() throws Exception {
        StandInServer.start();
        launcher.launch();
        AppLauncher.waitFor(launcher, () -> StandInServer.record().stream().anyMatch(r -> r.contains(" /api/")), 30000);

        // the name was asked of the DoH endpoint before the first API call reached the server
        List<String> record = StandInServer.record();
        int firstApiCall = 0;
        while (!record.get(firstApiCall).contains(" /api/")) firstApiCall++;
        assertTrue(record.toString(), record.subList(0, firstApiCall).contains("GET /dns-query"));
        String host = HttpUrl.get(BaseUrlManager.getBaseUrl()).host();
        assertEquals("standin.local", host);
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")),
                HttpsDnsResolver.INSTANCE.findRecord(host).dnsAddress);
    }
}
