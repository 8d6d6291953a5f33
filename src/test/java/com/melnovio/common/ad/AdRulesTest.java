/*
 * Checks two ad rules kept by AdManager on a launched app. The click cap test loads and shows the
 * main interstitial from a main-screen tap, clicks it up to the cap, and checks the report and the
 * refusal to show. The native cap test records shows straight into AdManager with chosen
 * timestamps.
 */
package com.melnovio.common.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import server.Ads;

/** The rules the ad jobs rest on: the click cap and the native show cap. */
@RunWith(AppTestRunner.class)
public class AdRulesTest extends AdTestCase {

    @Test
    public void clickCapStopsAdsAndIsReported() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // The report count is taken first, so the wait below sees only the report that the cap
        // causes.
        int reports = Ads.adReports().size();
        // The fill is added after launch, so the explicit loadMainAd call is the one that receives
        // it.
        MobileAds.addTestFill("ca-app-pub-0000000000000000/1000000003");
        AdManager.getInstance().loadMainAd();
        // Tapping this main-screen view shows the loaded ad, and the wait lasts until an ad is on
        // screen.
        main.findViewById(R.id.group_color_rw_1).performClick();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 15000);
        assertFalse(AdManager.getInstance().isOverClickLimit());
        // ad_max_click is 5: the fifth click within a day reaches the cap, which is reported.
        for (int i = 0; i < 5; i++) {
            MobileAds.clickShownAd();
            launcher.settle(200);
        }
        assertTrue(AdManager.getInstance().isOverClickLimit());
        AppLauncher.waitFor(launcher, () -> Ads.adReports().size() > reports, 10000);
        MobileAds.closeShownAd(false);
        launcher.settle(500);
        // Over the cap no ad is shown or loaded.
        assertFalse(AdManager.getInstance().showConnectAd(true));
    }

    @Test
    public void nativeShowCapIsThirtyADay() throws Exception {
        AdTests.launch();
        long now = System.currentTimeMillis();
        // The 30 shows are stamped from now-1000 to now-971 ms, all within the last second. Each
        // check before a record passes, so 30 shows are allowed and a 31st is refused.
        for (int i = 0; i < 30; i++) {
            assertTrue(AdManager.getInstance().canShowNativeAd(now));
            AdManager.getInstance().recordNativeAdShow(now - 1000 + i);
        }
        assertFalse(AdManager.getInstance().canShowNativeAd(now));
        // A day later, 86400000 ms, those shows no longer block a new one.
        assertTrue(AdManager.getInstance().canShowNativeAd(now + 86400000L));
    }
}
