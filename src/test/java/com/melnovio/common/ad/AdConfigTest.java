package com.melnovio.common.ad;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import server.StandInServer;

/**
 * At start the app reads the bundled ad config, asks the server for its own, and loads each
 * placement's sources; a filled home banner shows on the main screen.
 */
@RunWith(AppTestRunner.class)
public class AdConfigTest extends AdTestCase {

    @Test
    public void startReadsAdConfigAndLoadsPlacements() throws Exception {
        int before = MobileAds.loadRequests().size();
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitFor(launcher, () -> StandInServer.record().stream().anyMatch(r -> r.endsWith("/app/ads")), 10000);
        // The placements load the configured units: the main interstitial, the home banner native
        // and the daily gift's rewarded ad.
        AppLauncher.waitFor(launcher, () -> MobileAds.loadRequests().subList(before, MobileAds.loadRequests().size())
                .contains("ca-app-pub-0000000000000000/1000000003"), 10000);
        assertTrue(MobileAds.loadRequests().contains("ca-app-pub-0000000000000000/1000000005"));
        assertTrue(MobileAds.loadRequests().contains("ca-app-pub-0000000000000000/1000000008"));
    }

    @Test
    public void filledHomeBannerShowsOnTheMainScreen() throws Exception {
        MobileAds.addTestFill("ca-app-pub-0000000000000000/1000000005");
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        ViewGroup banner = main.findViewById(R.id.fl_home_banner);
        AppLauncher.waitFor(launcher, () -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0, 10000);
        assertTrue(banner.getChildAt(0) instanceof NativeAdView);
    }
}
