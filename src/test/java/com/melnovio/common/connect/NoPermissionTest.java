/*
 * Presses connect, refuses the consent prompt, and checks that nothing was started.
 */
package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calvofen.colorvpn.AppLauncher;
import com.github.kr328.clash.service.ClashRuntime;
import com.melnovio.common.connect.host.ShadowVpnServiceBuilder;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.junit.Test;

/** A user who refuses the system's VPN consent gets no tunnel and no engine. */
public class NoPermissionTest extends ScenarioTest {
    @Test
    public void refusedConsentStartsNoTunnel() {
        app.pressConnect();
        app.launcher.answerVpnConsent(app.main, false);
        AppLauncher.waitFor(app.launcher, app::showsDisconnected, 20000);
        // Waiting a further 2 seconds after the screen shows disconnected gives any late start
        // time to appear before the checks run.
        app.settle(2000);
        // established counts the interfaces that were built, so zero means none was ever set up.
        assertEquals("no VPN interface", 0, ShadowVpnServiceBuilder.established);
        assertNull("no engine runs", ClashRuntime.getCurrent());
        assertFalse(ProxyRegistry.isEnabled());
    }
}
