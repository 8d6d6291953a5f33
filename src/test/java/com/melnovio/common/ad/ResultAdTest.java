package com.melnovio.common.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ConnectFailedActivity;
import com.calvofen.colorvpn.activity.ConnectSucceedActivity;
import com.calvofen.colorvpn.activity.DisconnectActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.melnovio.common.connect.host.ShadowProcessKill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.function.Predicate;

import server.StandInServer;


/**
 * Each press of the big button opens a result screen that shows a connect-result native, with the
 * main ad over it, each as the network filled it, not only the first of a run: after a press that
 * found no fill, a later one's screen (a connect that failed) gets the fill.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowProcessKill.class) // the ss service's own process ends when the app kills it, as on a phone
public class ResultAdTest extends AdTestCase {
    private static final String RESULT_UNIT = "ca-app-pub-0000000000000000/1000000006";
    private static final String MAIN_UNIT = "ca-app-pub-0000000000000000/1000000003";

    /**
     * The signed-in user (who allowed the VPN before) connects once the screen has settled. The
     * screen's frames are drawn as the system draws them: the button's ripple ends on the state
     * change, which shows the ads.
     */
    static Activity connect(AppLauncher launcher, ColorMainActivity main, Predicate<Activity> until) throws Exception {
        launcher.waitForSignIn(30000);
        launcher.settle(2000);
        ShadowVpnService.setPrepareResult(null);
        return press(launcher, main, until);
    }

    /** The user presses the big button (to connect or to disconnect). */
    private static Activity press(AppLauncher launcher, ColorMainActivity main, Predicate<Activity> until) throws Exception {
        AppLauncher.pressConnect(main);
        launcher.drawFrames = true;
        AppLauncher.waitFor(launcher, () -> until.test(launcher.top()), 60000);
        return launcher.top();
    }

    private static boolean showsNative(Activity result) {
        FrameLayout ad = result.findViewById(R.id.fl_result);
        return ad.getChildCount() == 1 && ad.getChildAt(0) instanceof NativeAdView;
    }

    @Test
    public void eachResultScreenShowsAFilledNativeAndTheMainAd() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // The start's loads find no fill; the network fills both units later.
        AppLauncher.waitFor(launcher, () -> MobileAds.loadRequests().contains(RESULT_UNIT), 10000);
        MobileAds.addTestFill(RESULT_UNIT);
        MobileAds.addTestFill(MAIN_UNIT);

        Activity first = connect(launcher, main, top -> top instanceof ConnectSucceedActivity && MobileAds.isAdShown());
        assertTrue(showsNative(first));
        MobileAds.closeShownAd(false);
        first.findViewById(R.id.back).performClick();
        assertTrue(launcher.settle(1000) instanceof ColorMainActivity);

        // The disconnect's press finds no fill, so its screen has no native.
        press(launcher, main, top -> top instanceof DisconnectActivity);
        launcher.top().findViewById(R.id.back).performClick();
        AppLauncher.waitFor(launcher, () -> launcher.top() == main && main.getString(R.string.not_connected).contentEquals(
                ((TextView) main.findViewById(R.id.tv_connect_status)).getText()), 20000);

        // Past result_limit_time the network fills both again; with the API server down the next
        // press's connect fails, and its screen gets a new native and the main ad shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        long later = System.currentTimeMillis() + 11000;
        AppLauncher.waitFor(launcher, () -> System.currentTimeMillis() > later, 20000);
        MobileAds.addTestFill(RESULT_UNIT);
        MobileAds.addTestFill(MAIN_UNIT);
        StandInServer.stop();
        Activity failed = press(launcher, main, top -> top instanceof ConnectFailedActivity && MobileAds.isAdShown());
        AppLauncher.waitFor(launcher, () -> showsNative(failed), 20000);
    }
}
