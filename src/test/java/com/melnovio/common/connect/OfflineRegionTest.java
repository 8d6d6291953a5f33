package com.melnovio.common.connect;

import static com.calvofen.colorvpn.AppLauncher.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.line.entity.RegionList;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.io.Reader;

import server.StandInServer;

/**
 * The server's region list changes under a chosen region: Los Angeles is gone and a country with no
 * regions yet comes in. The list still opens, and the next connect offers to switch to the auto
 * region instead of connecting the region that is down.
 */
public class OfflineRegionTest extends ScenarioTest {
    private void click(String text) {
        AppLauncher.waitFor(app.launcher, () -> row(app.launcher.top().getWindow().getDecorView(), text) != null, 20000);
        row(app.launcher.top().getWindow().getDecorView(), text).performClick();
    }

    private void openRegionList() {
        long fetches = Scenario.serverCount("/line/category_country_region_v2");
        app.main.findViewById(R.id.location_list).performClick();
        AppLauncher.waitForActivity(app.launcher, ColorRegionListV2Activity.class, 30000);
        AppLauncher.waitFor(app.launcher, () -> Scenario.serverCount("/line/category_country_region_v2") > fetches, 20000);
        app.settle(1000);
    }

    /** The server's lists without Los Angeles (region 102) and with a country that has no regions. */
    private static void serveChangedLists() throws Exception {
        JsonObject data;
        try (Reader in = new FileReader("stubs/server/data.json")) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement country : data.getAsJsonArray("countriesFree")) {
            JsonArray regions = country.getAsJsonObject().getAsJsonArray("regions");
            for (int i = regions.size() - 1; i >= 0; i--) {
                if (regions.get(i).getAsJsonObject().get("regionId").getAsInt() == 102) regions.remove(i);
            }
        }
        JsonObject newCountry = new JsonObject();
        newCountry.addProperty("name", "Canada");
        newCountry.addProperty("country", "CA");
        newCountry.addProperty("countryID", 9);
        newCountry.addProperty("category", "Free");
        newCountry.addProperty("categoryID", 1);
        data.getAsJsonArray("countriesFree").add(newCountry);
        StandInServer.route("/line/category_country_region_v2", call -> {
            JsonObject reply = new JsonObject();
            reply.add("countriesFree", data.getAsJsonArray("countriesFree").deepCopy());
            reply.add("countriesOthers", data.getAsJsonArray("countriesOthers").deepCopy());
            return reply;
        });
    }

    @Test
    public void aRegionThatIsGoneOffersTheAutoRegion() throws Exception {
        app.launcher.waitForSignIn(30000);
        openRegionList();
        click("United States");
        click("Los Angeles");
        AppLauncher.waitFor(app.launcher, () -> app.launcher.top() == app.main, 20000);
        ShadowActivity shadow = shadowOf(app.main);
        ShadowActivity.IntentForResult request;
        do {
            request = shadow.getNextStartedActivityForResult();
        } while (request.requestCode != 2);
        // frames drawn one a step, as for the big button (see AppLauncher.pressConnect)
        ShadowChoreographer.setPaused(true);
        app.launcher.drawFrames = true;
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // the user does not let the app connect now
        app.launcher.answerVpnConsent(app.main, false);
        app.settle(1000);

        serveChangedLists();
        openRegionList();
        assertTrue(row(app.launcher.top().getWindow().getDecorView(), "Canada") != null);
        app.backToMain();

        app.pressConnect();
        AppLauncher.waitFor(app.launcher, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.main.getString(R.string.server_down_tips_format, "Los Angeles", RegionList.Region.getAutoName()),
                ((MaterialDialog) dialog).getContentView().getText().toString());
    }
}
