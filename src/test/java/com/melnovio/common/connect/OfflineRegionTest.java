package com.melnovio.common.connect;

import static com.calvofen.colorvpn.AppLauncher.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovio.common.line.entity.RegionList;

import org.junit.Test;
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
        app.openRegionList();
        app.click("United States");
        app.click("Los Angeles");
        // frames drawn one a step, as for the big button (see AppLauncher.pressConnect)
        ShadowChoreographer.setPaused(true);
        app.launcher.drawFrames = true;
        app.returnChosenRegion();
        // the user does not let the app connect now
        app.launcher.answerVpnConsent(app.main, false);
        app.settle(1000);

        serveChangedLists();
        app.openRegionList();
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
