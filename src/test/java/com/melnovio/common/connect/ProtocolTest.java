package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.SettingActivity;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.github.kr328.clash.service.ClashRuntime;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.line.LineManager;

import org.junit.Test;

/**
 * The protocol saved in settings (KEY_SELECT_VPN_MODE, per account) picks the path: SSW asks the server for one
 * line and runs it in the shadowsocks VPN service instead of the Clash engine.
 */
public class ProtocolTest extends ScenarioTest {
    @Test
    public void sswModeConnectsOneLineThroughTheShadowsocksService() {
        // a first connect and disconnect signs the device in (the mode is saved per account)
        app.connect();
        app.backToMain();
        app.pressConnect();
        app.waitFor("the disconnected screen", app::showsDisconnected, 30000);
        app.backToMain();

        app.main.findViewById(R.id.setting).performClick();
        app.waitForScreen(SettingActivity.class);
        app.launcher.top().findViewById(R.id.ll_protocol).performClick();
        app.waitForScreen(ProtocolActivity.class);
        app.launcher.top().findViewById(R.id.proto_ssw).performClick();
        app.waitFor("the protocol screen to close", () -> !(app.launcher.top() instanceof ProtocolActivity), 10000);
        app.backToMain();
        assertEquals(ConnectInfo.Proto.ssw, LineManager.getInstance().getVpnMode());

        long multi = Scenario.serverCount("/line/connectmultiple");
        app.pressConnect();
        app.waitForConnected();

        assertEquals(multi, Scenario.serverCount("/line/connectmultiple"));
        assertNotNull(ShadowServiceHost.get(ShadowsocksVpnService.class));
        assertNull(ClashRuntime.getCurrent());
    }
}
