/*
 * Presses connect once through the shared scenario app, then checks each layer that connect should
 * bring up in turn: the server call, a single open session, the VPN service, the engine and its
 * SOCKS port, an established interface, and the location label.
 */
package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvofen.colorvpn.R;
import com.github.kr328.clash.service.ClashRuntime;
import com.github.kr328.clash.service.TunService;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.host.ShadowVpnServiceBuilder;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.Socket;

import server.Connect;

/**
 * Connect from the main screen with the default settings (mode auto): the server's
 * /line/connectmultiple hands several lines to the Clash engine.
 */
public class ConnectTest extends ScenarioTest {
    @Test
    public void bigButtonConnectsThroughClash() throws Exception {
        app.connect();

        assertTrue(Scenario.serverSaw("/line/connectmultiple"));
        assertEquals(1, Connect.openSessions().size());
        assertNotNull("the Clash VPN service runs", ShadowServiceHost.get(TunService.class));
        ClashRuntime core = ClashRuntime.getCurrent();
        assertNotNull("the Clash core runs", core);
        // The engine's local SOCKS port; the socket below checks that something really listens on
        // it.
        assertEquals(7891, core.getSocksPort());
        assertTrue("a VPN interface was established", ShadowVpnServiceBuilder.established > 0);
        try (Socket s = new Socket()) {
            // The timeout is 2 seconds, and a failed connect throws and fails the test.
            s.connect(new InetSocketAddress("127.0.0.1", 7891), 2000);
        }
        assertEquals("Smart Location", ((TextView) app.main.findViewById(R.id.location)).getText().toString());
    }
}
