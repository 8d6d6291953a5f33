/*
 * Connects, then presses the status notification's disconnect and connect buttons in turn,
 * checking that the engine stops and then runs again.
 */
package com.melnovio.common.connect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.github.kr328.clash.service.ClashRuntime;
import com.melnovio.common.component.ConnectStatusSerivce;
import com.melnovio.common.connect.host.ShadowServiceHost;

import org.junit.Test;

/** The status notification's buttons disconnect and connect again through NotifyReceiver. */
public class NotificationTest extends ScenarioTest {
    @Test
    public void notificationButtonsDisconnectAndConnect() throws Exception {
        app.connect();
        app.backToMain();
        assertNotNull("the status notification is up", ShadowServiceHost.get(ConnectStatusSerivce.class));

        app.pressNotificationButton("disconnect");
        AppLauncher.waitFor(app.launcher, app::showsDisconnected, 30000);
        // Waits for the engine itself to stop, not only the screen, before connecting again.
        AppLauncher.waitFor(app.launcher, () -> ClashRuntime.getCurrent() == null, 10000);
        app.backToMain();

        // The count is taken before pressing connect, so the check below proves a new server call
        // rather than the earlier one.
        long connects = Scenario.serverCount("/line/connectmultiple");
        app.pressNotificationButton("connect");
        app.waitForConnected();
        assertNotNull(ClashRuntime.getCurrent());
        assertTrue("connected again through the server", Scenario.serverCount("/line/connectmultiple") > connects);
    }
}
