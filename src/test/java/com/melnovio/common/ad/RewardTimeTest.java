package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.gms.ads.MobileAds;
import com.melnovio.common.activity.RewardResultActivity;
import com.melnovio.common.db.DbMigrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import com.calvofen.colorvpn.AppTestRunner;

import account.SessionManager;
import server.StandInServer;

/**
 * The time banner's "+2h" button shows a rewarded ad; one closed early grants nothing (one watched
 * to the end: RewardGrantTest; one watched when the server can't be reached shows the failure, which
 * Back closes). "+1h" shows an interstitial, then counts down, and the server grants the hour.
 */
@RunWith(AppTestRunner.class)
public class RewardTimeTest extends AdTestCase {
    static final String REWARD_UNIT = "ca-app-pub-0000000000000000/1000000007";
    private static final String MAIN_UNIT = "ca-app-pub-0000000000000000/1000000003";

    static long records() {
        return DbMigrator.getInstance().getDao() == null ? 0 : DbMigrator.getInstance().getDao().count();
    }

    static ColorMainActivity main(AppLauncher launcher) throws Exception {
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // The ad config has reached the reward placement; the start has signed the device in, so
        // the server can grant it time.
        AppLauncher.waitFor(launcher, () -> AdManager.getInstance().isRewardShowing(), 10000);
        launcher.waitForSignIn(30000);
        return main;
    }

    @Test
    public void rewardedAdClosedEarlyGrantsNothing() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = main(launcher);
        long before = records();
        MobileAds.addTestFill(REWARD_UNIT);
        main.findViewById(R.id.group_color_rw_2).performClick();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 15000);

        MobileAds.closeShownAd(false);
        launcher.settle(5000);
        assertFalse(launcher.top() instanceof RewardResultActivity);
        assertEquals(before, records());
    }

    @Test
    public void oneHourButtonShowsInterstitial() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = main(launcher);
        MobileAds.addTestFill(MAIN_UNIT);
        AdManager.getInstance().loadMainAd();
        main.findViewById(R.id.group_color_rw_1).performClick();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 15000);
        MobileAds.closeShownAd(false);
        // The +1h button counts down before it can be used again.
        TextView counter = main.findViewById(R.id.color_rw_1_counter);
        AppLauncher.waitFor(launcher, () -> counter.getVisibility() == View.VISIBLE, 10000);
        assertTrue(counter.getText().toString().endsWith("s"));
        // the claim of the interstitial's tag is granted: the hour reaches the account the server
        // reports, and the user is told
        AppLauncher.waitFor(launcher, () -> SessionManager.getInstance().getUserInfoOrEmpty().today_video_seconds == 3600, 15000);
        assertFalse(launcher.top() instanceof RewardResultActivity);
        assertEquals(main.getString(com.melnovio.common.R.string.reward_succeed_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRewardClosesWithBack() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = main(launcher);
        MobileAds.addTestFill(REWARD_UNIT);
        main.findViewById(R.id.group_color_rw_2).performClick();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 15000);

        StandInServer.stop();
        try {
            MobileAds.closeShownAd(true);
            AppLauncher.waitFor(launcher, () -> launcher.top() instanceof RewardResultActivity
                    && launcher.top().findViewById(R.id.ll_reward_failed).getVisibility() == View.VISIBLE, 60000);
            Activity screen = launcher.top();
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
        } finally {
            StandInServer.start();
        }
    }
}
