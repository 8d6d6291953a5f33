package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.gms.ads.MobileAds;
import com.melnovio.common.activity.RewardResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * While connected (the time banner shows then), a rewarded ad watched to the end from "+2h" grants
 * the free time: the reward goes through the server time to the session's clock, a reward record
 * is stored and the user is told.
 */
@RunWith(AppTestRunner.class)
public class RewardGrantTest extends AdTestCase {

    /** The user connects (the time banner shows while connected): button, VPN consent, connected. */
    private static void connect(AppLauncher launcher, ColorMainActivity main) throws Exception {
        AppLauncher.pressConnect(main);
        launcher.answerVpnConsent(main, true);
        View banner = main.findViewById(R.id.rw_root);
        AppLauncher.waitFor(launcher, () -> banner.getVisibility() == View.VISIBLE && launcher.top() != null, 60000);
        while (launcher.top() != main) {
            launcher.top().finish();
            launcher.settle(300);
        }
    }

    @Test
    public void watchedRewardedAdGrantsTime() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = RewardTimeTest.main(launcher);
        connect(launcher, main);
        long before = RewardTimeTest.records();
        MobileAds.addTestFill(RewardTimeTest.REWARD_UNIT);
        main.findViewById(R.id.group_color_rw_2).performClick();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 15000);

        MobileAds.closeShownAd(true);
        AppLauncher.waitFor(launcher, () -> RewardTimeTest.records() > before, 30000);
        assertEquals(main.getString(com.melnovio.common.R.string.reward_succeed_tips), ShadowToast.getTextOfLatestToast());
        AppLauncher.waitFor(launcher, () -> !(launcher.top() instanceof RewardResultActivity), 10000);
    }
}
