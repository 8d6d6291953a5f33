/*
 * Connects, then picks Los Angeles under United States in the region list. It checks the reconnect
 * through the screen and the server's record: a new connectmultiple request, the connected status,
 * the location label and the sessions left open.
 */
package com.melnovio.common.connect;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;

import org.junit.Test;

import java.util.Collections;

import server.Connect;

/** Choosing another region while connected reconnects to that region's lines. */
public class SwitchRegionTest extends ScenarioTest {
    @Test
    public void choosingAnotherRegionReconnects() {
        app.connect();
        app.backToMain();
        // Counted after the first connect, so the wait below passes only on a request made after
        // the region switch.
        long connects = Scenario.serverCount("/line/connectmultiple");

        app.openRegionList();
        app.click("United States");
        app.click("Los Angeles");
        // the system hands the list's result back to the main screen
        app.returnChosenRegion();

        AppLauncher.waitFor(app.launcher, () -> Scenario.serverCount("/line/connectmultiple") > connects, 30000);
        app.waitForConnected();
        assertEquals("Los Angeles", ((TextView) app.main.findViewById(R.id.location)).getText().toString());
        assertEquals(1, Connect.openSessions().size());
        assertEquals(Collections.singletonList(1011), Connect.openSessions().get(0).lineIds);
    }
}
