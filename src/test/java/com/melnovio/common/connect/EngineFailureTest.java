package com.melnovio.common.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ConnectFailedActivity;
import com.calvofen.colorvpn.activity.ConnectSucceedActivity;
import com.github.kr328.clash.service.ClashRuntime;
import com.github.kr328.clash.service.TunService;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * An engine that can't start (its local port, 7891, is taken) ends the connect as disconnected,
 * with no engine left running, and the failed screen opens; its retry connects once the port is
 * free, and the succeed screen opens.
 */
public class EngineFailureTest extends ScenarioTest {
    @Test
    public void failedEngineLeavesNoTunnelAndTheFailedScreensRetryConnects() throws Exception {
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7891));
            app.launcher.drawFrames = true;
            app.pressConnect();
            app.launcher.answerVpnConsent(app.main, true);
            AppLauncher.waitFor(app.launcher, () -> app.showsDisconnected()
                    && Scenario.serverSaw("/line/connectmultiple") && ShadowServiceHost.get(TunService.class) == null, 30000);
            assertNull(ClashRuntime.getCurrent());
            assertFalse(ProxyRegistry.isEnabled());
            AppLauncher.waitForActivity(app.launcher, ConnectFailedActivity.class, 30000);
        }
        app.pressOnResultScreen(R.id.btn_reconnect);
        app.waitForConnected();
        assertNotNull(ClashRuntime.getCurrent());
        AppLauncher.waitForActivity(app.launcher, ConnectSucceedActivity.class, 30000);
    }
}
