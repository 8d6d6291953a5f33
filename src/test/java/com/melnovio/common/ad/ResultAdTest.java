package com.melnovio.common.ad;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ConnectSucceedActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.melnovio.common.connect.host.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.Predicate;

import account.SessionManager;

/** After a connect the succeed screen shows the connect-result native the network filled. */
@RunWith(AppTestRunner.class)
public class ResultAdTest extends AdTestCase {
    private static final String RESULT_UNIT = "ca-app-pub-0000000000000000/1000000006";

    /**
     * The signed-in user (who allowed the VPN before) connects once the screen has settled. The
     * screen's frames are drawn as the system draws them: the button's ripple ends on the state
     * change, which shows the ads.
     */
    static Activity connect(AppLauncher launcher, ColorMainActivity main, Predicate<Activity> until) throws Exception {
        launcher.waitFor(() -> SessionManager.getInstance().getUserId() != 0);
        launcher.settle(2000);
        ShadowVpnService.setPrepareResult(null);
        AppLauncher.pressConnect(main);
        AdTests.waitFor(launcher, () -> {
            ShadowServiceHost.pump();
            launcher.drawFrame();
            return until.test(launcher.top());
        }, 60000);
        return launcher.top();
    }

    @Test
    public void succeedScreenShowsTheFilledNative() throws Exception {
        MobileAds.addTestFill(RESULT_UNIT);
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AdTests.waitForActivity(launcher, ColorMainActivity.class, 15000);
        AdTests.waitFor(launcher, () -> MobileAds.loadRequests().contains(RESULT_UNIT), 10000);

        Activity result = connect(launcher, main, top -> top instanceof ConnectSucceedActivity);
        FrameLayout ad = result.findViewById(R.id.fl_result);
        assertTrue(ad.getChildCount() == 1 && ad.getChildAt(0) instanceof NativeAdView);
    }
}
