package com.melnovio.common.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.ColorSplashActivity;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

/** The splash: with no fill the app goes on; a filled ad shows on return to the app, then the app goes on. */
@RunWith(AppTestRunner.class)
public class SplashAdTest extends AdTestCase {

    @Test
    public void splashWithNoFillGoesOn() throws Exception {
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitFor(launcher, () -> launcher.top() != null && !(launcher.top() instanceof ColorSplashActivity), 10000);
        assertFalse(MobileAds.isAdShown());
    }

    @Test
    public void filledAdShowsOnReturnToTheApp() throws Exception {
        // The ad network has an interstitial for the main unit, which the splash falls back to.
        MobileAds.addTestFill("ca-app-pub-0000000000000000/1000000003");
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitFor(launcher, () -> launcher.top() != null && !(launcher.top() instanceof ColorSplashActivity), 10000);
        Activity main = launcher.top();
        AppLauncher.waitFor(launcher, () -> AdController.getInstance().isSplashAdReady(), 10000);
        assertFalse(MobileAds.isAdShown());

        launcher.leaveAndReturn();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 10000);

        // The user closes the ad: the splash goes away and the screen left before is back on top.
        MobileAds.closeShownAd(false);
        AppLauncher.waitFor(launcher, () -> launcher.top() == main, 10000);
        assertSame(main, launcher.top());
    }
}
