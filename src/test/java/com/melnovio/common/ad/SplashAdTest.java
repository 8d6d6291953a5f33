package com.melnovio.common.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorSplashActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.melnovio.common.app.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import com.calvofen.colorvpn.AppTestRunner;

/**
 * The splash ad: at a later run's start the splash waits for it and shows it, or goes on without one;
 * on return to the app the splash's own app-open ad shows, then the app goes on.
 */
@RunWith(AppTestRunner.class)
public class SplashAdTest extends AdTestCase {
    private static final String OPEN_UNIT = "ca-app-pub-0000000000000000/1000000001";

    private static boolean appOpenAdShown() {
        return ReflectionHelpers.getStaticField(MobileAds.class, "shown") instanceof AppOpenAd;
    }

    /** A new install each: what an earlier test's app saved (its splash's last show) is gone. */
    @Before
    public void newInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    @Test
    public void laterRunStartShowsTheSplashAd() throws Exception {
        // an earlier run's main screen turned "show ad at launch" on; the network has an app-open ad
        AppSettings.getInstance().setLaunchShowAd(true);
        MobileAds.addTestFill(OPEN_UNIT);
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 10000);
        assertTrue(appOpenAdShown());
        MobileAds.closeShownAd(false);
        AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 10000);
    }

    @Test
    public void splashWithNoFillGoesOn() throws Exception {
        AppSettings.getInstance().setLaunchShowAd(true);
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 10000);
        assertFalse(MobileAds.isAdShown());
    }

    @Test
    public void appOpenAdShowsOnReturnToTheApp() throws Exception {
        // a first run; the network has an app-open ad
        MobileAds.addTestFill(OPEN_UNIT);
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitFor(launcher, () -> launcher.top() != null && !(launcher.top() instanceof ColorSplashActivity), 10000);
        Activity main = launcher.top();
        AppLauncher.waitFor(launcher, () -> AdController.getInstance().isSplashAdReady(), 10000);
        assertFalse(MobileAds.isAdShown());

        // The ad loaded for the launch screen can't show once that screen is gone: the splash on
        // return loads one for itself, and the network has another.
        MobileAds.addTestFill(OPEN_UNIT);
        launcher.leaveAndReturn();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 10000);
        assertTrue(appOpenAdShown());

        // The user closes the ad: the splash goes away and the screen left before is back on top.
        MobileAds.closeShownAd(false);
        AppLauncher.waitFor(launcher, () -> launcher.top() == main, 10000);
        assertSame(main, launcher.top());
    }
}
