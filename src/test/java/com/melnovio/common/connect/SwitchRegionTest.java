package com.melnovio.common.connect;

import static com.calvofen.colorvpn.AppLauncher.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import server.Connect;

/** Choosing another region while connected reconnects to that region's lines. */
public class SwitchRegionTest extends ScenarioTest {
    private void click(String text) {
        AppLauncher.waitFor(app.launcher, () -> row(app.launcher.top().getWindow().getDecorView(), text) != null, 20000);
        row(app.launcher.top().getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void choosingAnotherRegionReconnects() {
        app.connect();
        app.backToMain();
        long connects = Scenario.serverCount("/line/connectmultiple");

        long fetches = Scenario.serverCount("/line/category_country_region_v2");
        app.main.findViewById(R.id.location_list).performClick();
        AppLauncher.waitForActivity(app.launcher, ColorRegionListV2Activity.class, 30000);
        // the list redraws when its fetch of the regions returns
        AppLauncher.waitFor(app.launcher, () -> Scenario.serverCount("/line/category_country_region_v2") > fetches, 20000);
        app.settle(1000);
        click("United States");
        click("Los Angeles");
        AppLauncher.waitFor(app.launcher, () -> app.launcher.top() == app.main, 20000);
        // the system hands the list's result back to the main screen
        ShadowActivity shadow = shadowOf(app.main);
        ShadowActivity.IntentForResult request;
        do {
            request = shadow.getNextStartedActivityForResult();
        } while (request.requestCode != 2);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());

        AppLauncher.waitFor(app.launcher, () -> Scenario.serverCount("/line/connectmultiple") > connects, 30000);
        app.waitForConnected();
        assertEquals("Los Angeles", ((TextView) app.main.findViewById(R.id.location)).getText().toString());
        assertEquals(1, Connect.openSessions().size());
        assertEquals(Collections.singletonList(1011), Connect.openSessions().get(0).lineIds);
    }
}
