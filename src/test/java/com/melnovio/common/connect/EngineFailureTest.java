package com.melnovio.common.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvofen.colorvpn.AppTestRunner;
import com.github.kr328.clash.service.ClashRuntime;
import com.github.kr328.clash.service.TunService;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * An engine that can't start (its local port, 7891, is taken) ends the connect as disconnected,
 * with no engine left running; a new connect works once the port is free.
 */
@RunWith(AppTestRunner.class)
public class EngineFailureTest {
    private Scenario app;

    @Before
    public void open() throws Exception {
        app = Scenario.freshInstall();
        app.openApp();
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void failedEngineLeavesNoTunnelAndConnectWorksOnceThePortIsFree() throws Exception {
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7891));
            app.pressConnect();
            app.answerVpnConsent(true);
            app.waitFor("the failure to show", () -> app.showsDisconnected()
                    && Scenario.serverSaw("/line/connectmultiple") && ShadowServiceHost.get(TunService.class) == null, 30000);
            assertNull(ClashRuntime.getCurrent());
            assertFalse(ProxyRegistry.isEnabled());
        }
        app.backToMain();
        app.pressConnect();
        app.waitForConnected();
        assertNotNull(ClashRuntime.getCurrent());
    }
}
