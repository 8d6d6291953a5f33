package com.melnovio.common.ad;

import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import server.StandInServer;

/** At start the app reads the bundled ad config, asks the server for its own, and loads each placement's sources. */
@RunWith(AppTestRunner.class)
public class AdConfigTest extends AdTestCase {

    @Test
    public void startReadsAdConfigAndLoadsPlacements() throws Exception {
        int before = MobileAds.loadRequests().size();
        AppLauncher launcher = AdTests.launch();
        AdTests.waitFor(launcher, () -> StandInServer.record().stream().anyMatch(r -> r.endsWith("/app/ads")), 10000);
        // The units of local_gg_config.json are asked of the ad network: the main interstitial
        // and the rewarded one (this build uses the configured units).
        AdTests.waitFor(launcher, () -> MobileAds.loadRequests().subList(before, MobileAds.loadRequests().size())
                .contains("ca-app-pub-0000000000000000/1000000003"), 10000);
        assertTrue(MobileAds.loadRequests().contains("ca-app-pub-0000000000000000/1000000007"));
    }
}
