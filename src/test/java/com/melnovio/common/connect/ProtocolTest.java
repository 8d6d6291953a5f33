package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvofen.colorvpn.R;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.github.kr328.clash.service.ClashRuntime;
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
        app.chooseProtocol(R.id.proto_ssw);
        assertEquals(ConnectInfo.Proto.ssw, LineManager.getInstance().getVpnMode());

        long multi = Scenario.serverCount("/line/connectmultiple");
        app.connect();

        assertEquals(multi, Scenario.serverCount("/line/connectmultiple"));
        assertNotNull(ShadowServiceHost.get(ShadowsocksVpnService.class));
        assertNull(ClashRuntime.getCurrent());
    }
}
