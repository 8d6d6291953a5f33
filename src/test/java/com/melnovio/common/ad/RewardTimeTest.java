package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.gms.ads.MobileAds;
import com.melnovio.common.activity.RewardResultActivity;
import com.melnovio.common.db.DbMigrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The time banner's "+2h" button shows a rewarded ad; one watched to the end grants the free time
 * (a reward record is stored and the user is told), one closed early grants nothing. "+1h" shows an
 * interstitial.
 */
@RunWith(AppTestRunner.class)
public class RewardTimeTest extends AdTestCase {
    private static final String REWARD_UNIT = "ca-app-pub-0000000000000000/1000000007";
    private static final String MAIN_UNIT = "ca-app-pub-0000000000000000/1000000003";

    private static long records() {
        return DbMigrator.getInstance().getDao() == null ? 0 : DbMigrator.getInstance().getDao().count();
    }

    private static ColorMainActivity main(AppLauncher launcher) throws Exception {
        ColorMainActivity main = AdTests.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // The ad config has reached the reward placement.
        AdTests.waitFor(launcher, () -> AdManager.getInstance().isRewardShowing(), 10000);
        return main;
    }

    @Test
    public void watchedRewardedAdGrantsTime() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = main(launcher);
        long before = records();
        MobileAds.addTestFill(REWARD_UNIT);
        main.findViewById(R.id.group_color_rw_2).performClick();
        AdTests.waitFor(launcher, MobileAds::isAdShown, 15000);

        MobileAds.closeShownAd(true);
        AdTests.waitFor(launcher, () -> records() > before, 20000);
        assertEquals(main.getString(com.melnovio.common.R.string.reward_succeed_tips), ShadowToast.getTextOfLatestToast());
        AdTests.waitFor(launcher, () -> !(launcher.top() instanceof RewardResultActivity), 10000);
    }

    @Test
    public void rewardedAdClosedEarlyGrantsNothing() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = main(launcher);
        long before = records();
        MobileAds.addTestFill(REWARD_UNIT);
        main.findViewById(R.id.group_color_rw_2).performClick();
        AdTests.waitFor(launcher, MobileAds::isAdShown, 15000);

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
        AdTests.waitFor(launcher, MobileAds::isAdShown, 15000);
        MobileAds.closeShownAd(false);
        launcher.settle(2000);
        Activity top = launcher.top();
        assertTrue(top != null);
    }
}
