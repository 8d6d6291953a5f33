package com.melnovio.common.line;

import static com.calvofen.colorvpn.AppLauncher.row;
import static com.calvofen.colorvpn.AppLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.line.entity.RegionList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;


import account.SessionManager;
import server.Accounts;
import server.StandInServer;

/**
 * The region list as a user reaches it from the main screen (ColorApp puts LineManager in mode 2):
 * countries and regions of the stand-in server's /line/category_country_region_v2 with their VIP
 * and ad locks; the chosen region shows on the main screen and again after a restart.
 */
@RunWith(AppTestRunner.class)
public class RegionListTest {
    private AppLauncher launcher = new AppLauncher();

    @Before
    public void setUp() throws Exception {
        AppLauncher.freshInstall();
        AppSettings.getInstance().saveGuideShown();
        LineTests.settle();
        LineTests.forgetLineManager();
    }

    @After
    public void closeScreens() {
        launcher.closeScreens();
    }


    private static int icon(View row, int id) {
        ImageView icon = row.findViewById(id);
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private ColorRegionListV2Activity openList(Activity main) throws InterruptedException {
        main.findViewById(R.id.location_list).performClick();
        AppLauncher.waitFor(launcher, () -> launcher.top() instanceof ColorRegionListV2Activity
                && text(launcher.top().getWindow().getDecorView(), "Singapore") != null, 30000);
        return (ColorRegionListV2Activity) launcher.top();
    }

    @Test
    public void chosenRegionShowsOnTheMainScreenAndSurvivesRestart() throws Exception {
        Activity main = launcher.launch();
        ColorRegionListV2Activity list = openList(main);
        View root = list.getWindow().getDecorView();

        assertTrue(StandInServer.record().contains("GET /api/1/line/category_country_region_v2"));
        for (String name : new String[]{"United States", "Germany", "Japan", "United Kingdom"}) {
            assertNotNull(name, row(root, name));
        }
        // A free user: the VIP tab's countries carry the ad mark, the free ones the free mark.
        assertEquals(R.mipmap.ic_ad_v2, icon(row(root, "Japan"), R.id.iv_type));
        assertEquals(R.mipmap.ic_free_v2, icon(row(root, "United States"), R.id.iv_type));
        // A country of several regions opens to show them.
        row(root, "United States").performClick();
        AppLauncher.waitFor(launcher, () -> text(root, "Los Angeles") != null, 30000);
        assertNotNull(row(root, "New York"));
        assertEquals(R.mipmap.ic_free_v2, icon(row(root, "Los Angeles"), R.id.iv_status));
        // The regions other than the selected one were tested: their lines answer on the detect port.
        AppLauncher.waitFor(launcher, () -> LineManager.getInstance().getLineResult(3001) != null
                && LineManager.getInstance().getLineResult(3001).available == 1, 30000);

        // Choosing a free region logs the device in and returns to the main screen, which shows it.
        row(root, "Los Angeles").performClick();
        AppLauncher.waitFor(launcher, () -> launcher.top() instanceof ColorMainActivity, 30000);
        TextView location = launcher.top().findViewById(R.id.location);
        AppLauncher.waitFor(launcher, () -> "Los Angeles".contentEquals(location.getText()), 30000);
        assertTrue(SessionManager.getInstance().isLoggedIn());

        // A restart (new process: no LineManager in memory) shows the same region.
        launcher.closeScreens();
        LineTests.forgetLineManager();
        launcher = new AppLauncher();
        Activity again = launcher.launch();
        assertEquals(102, LineManager.getInstance().getCurrentRegion().regionId);
        assertEquals("Los Angeles", ((TextView) again.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void vipUserHasNoLocks() throws Exception {
        LineManager manager = LineManager.getInstance();
        manager.fetchLinesQuiet().blockingFirst();
        RegionList.Region tokyo = null;
        for (RegionList.Region r : manager.getRegionList()) {
            if ("Tokyo".equals(r.name)) tokyo = r;
        }
        // A free user: VIP regions locked; the smart location of the free tab is open, the one of the
        // other tab (power 1001) waits for a rewarded ad.
        assertFalse(manager.isRegionAccessible(tokyo));
        assertTrue(manager.isRegionAccessible(RegionList.Region.createAutoRegion()));
        assertFalse(manager.isRegionAccessible(RegionList.Region.createAutoRegion(LineManager.AUTO_REGION_POWER)));

        // The same device made VIP on the server opens every region.
        SessionManager.getInstance().loginOrRegister().blockingFirst();
        Accounts.setVip(SessionManager.getInstance().getLoginInfo().nick, System.currentTimeMillis() / 1000 + 3600);
        SessionManager.getInstance().refreshUserInfo().blockingFirst();
        Accounts.setVip(SessionManager.getInstance().getLoginInfo().nick, 0);
        assertTrue(manager.isRegionAccessible(tokyo));
        assertTrue(manager.isRegionAccessible(RegionList.Region.createAutoRegion(LineManager.AUTO_REGION_POWER)));
    }
}
