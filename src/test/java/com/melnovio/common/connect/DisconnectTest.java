package com.melnovio.common.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.DisconnectActivity;
import com.github.kr328.clash.service.ClashRuntime;
import com.github.kr328.clash.service.TunService;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.junit.Test;

import java.util.List;

import server.Connect;
import server.StandInServer;

/**
 * After a connect the app checks the connection (/ip and the check URL through the engine's local
 * port); the same button then disconnects: the engine stops, the server's session ends (the app
 * names the line it connected to), the connection report goes out, and the disconnect screen opens.
 */
public class DisconnectTest extends ScenarioTest {
    @Test
    public void sameButtonDisconnects() {
        app.launcher.drawFrames = true;
        app.connect();
        long ipChecks = Scenario.serverCount("/ip");
        AppLauncher.waitFor(app.launcher, () -> Scenario.serverCount("/ip") > ipChecks, 20000);
        app.backToMain();
        List<Integer> lines = Connect.openSessions().get(0).lineIds;

        app.pressConnect();
        AppLauncher.waitFor(app.launcher, app::showsDisconnected, 30000);
        AppLauncher.waitFor(app.launcher, () -> Scenario.serverSaw("/line/disconnect"), 10000);
        // it names a line the connection was on (each line has its own address)
        assertTrue(StandInServer.record().toString(), lines.stream().anyMatch(id -> Scenario.serverSaw("/line/disconnect/" + id)));
        AppLauncher.waitFor(app.launcher, () -> Scenario.serverSaw("/log/connection-info"), 10000);
        AppLauncher.waitFor(app.launcher, () -> ClashRuntime.getCurrent() == null, 10000);
        app.settle(500);
        assertNull(ShadowServiceHost.get(TunService.class));
        assertFalse(ProxyRegistry.isEnabled());
        AppLauncher.waitFor(app.launcher, () -> Connect.openSessions().isEmpty(), 10000);
        AppLauncher.waitForActivity(app.launcher, DisconnectActivity.class, 30000);
    }
}
