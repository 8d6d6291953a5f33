package com.melnovio.common.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnovio.common.line.entity.CountryLinesV2;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.line.entity.RegionList;
import com.tordevio.core.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import account.SessionManager;
import server.Accounts;
import server.StandInServer;

/**
 * The region list as the app loads it (ColorApp puts LineManager in mode 2): countries and
 * regions from the stand-in server's /line/category_country_region_v2, the VIP and ad locks,
 * and the chosen region after a restart.
 */
@RunWith(AppTestRunner.class)
public class RegionListTest {

    @Before
    public void setUp() throws Exception {
        LineTests.startServer();
        LineTests.settle();
    }

    private static List<String> names(List<CountryRegionLines.Country> countries) {
        List<String> names = new ArrayList<>();
        for (CountryRegionLines.Country c : countries) {
            names.add(c.getName());
        }
        return names;
    }

    private static RegionList.Region region(String name) {
        for (RegionList.Region r : LineManager.getInstance().getRegionList()) {
            if (name.equals(r.name)) {
                return r;
            }
        }
        throw new AssertionError("no region " + name);
    }

    @Test
    public void regionsComeFromTheServer() {
        LineManager.getInstance().fetchLinesQuiet().blockingFirst();

        assertTrue(StandInServer.record().contains("GET /api/1/line/category_country_region_v2"));
        CountryLinesV2 lines = LineManager.getInstance().getLastCountryLines();
        assertNotNull(lines);
        assertEquals(java.util.Arrays.asList("United States", "Germany"), names(lines.getFree()));
        assertEquals(java.util.Arrays.asList("Japan", "United Kingdom", "Singapore"), names(lines.getAds()));
        assertEquals(6, LineManager.getInstance().getRegionList().size());
        assertEquals(8, LineManager.getInstance().lineCount);
        assertEquals(2, LineManager.getInstance().getLinesForRegion(301).size());
        // The default region holds the free lines only.
        assertEquals(4, LineManager.getInstance().getDefaultRegion().lines.size());
    }

    @Test
    public void vipAndAdLocks() {
        LineManager manager = LineManager.getInstance();
        manager.fetchLinesQuiet().blockingFirst();

        // A free user: free regions open, VIP regions locked; the smart location of the free tab is
        // open, the one of the other tab (power 1001) waits for a rewarded ad.
        assertFalse(SessionManager.getInstance().isUserExpiredNow());
        assertTrue(manager.isRegionAccessible(region("New York")));
        assertFalse(manager.isRegionAccessible(region("Tokyo")));
        assertTrue(manager.isRegionAccessible(RegionList.Region.createAutoRegion()));
        assertFalse(manager.isRegionAccessible(RegionList.Region.createAutoRegion(LineManager.AUTO_REGION_POWER)));

        // The same device made VIP on the server opens every region.
        SessionManager.getInstance().loginOrRegister().blockingFirst();
        Accounts.setVip(SessionManager.getInstance().getLoginInfo().nick, System.currentTimeMillis() / 1000 + 3600);
        SessionManager.getInstance().refreshUserInfo().blockingFirst();
        assertTrue(SessionManager.getInstance().isUserExpiredNow());
        assertTrue(manager.isRegionAccessible(region("Tokyo")));
    }

    @Test
    public void chosenRegionSurvivesRestart() throws Exception {
        LineManager.getInstance().fetchLinesQuiet().blockingFirst();
        LineManager.getInstance().setSelectedRegion(region("Frankfurt"));

        String key = "history_region_v2" + SessionManager.getInstance().getUserId();
        assertTrue(((String) PrefsUtils.getGlobalValue(key, "")).contains("Frankfurt"));

        LineTests.forgetLineManager();
        RegionList.Region restored = LineManager.getInstance().getCurrentRegion();
        assertNotNull(restored);
        assertEquals(201, restored.regionId);
        assertEquals("Frankfurt", LineManager.getInstance().getSelectedName());
    }
}
