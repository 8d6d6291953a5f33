/*
 * Two tests drive the UI to the rewarded-region and reward-records features. The first waits until
 * the reward placement is showing and checks that the ad-unlocked auto region starts locked. It
 * then adds a fill for the rewarded unit, taps the first row of the region list and closes the ad
 * as watched. It passes once the list finishes and the region is accessible. The second writes a
 * reward record straight into the database, opens Settings and then the records screen, and checks
 * the first row's minutes text.
 */
package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.calvofen.colorvpn.activity.RecordingActivity;
import com.calvofen.colorvpn.activity.SettingActivity;
import com.google.android.gms.ads.MobileAds;
import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.melnovio.common.db.DbMigrator;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.RegionList;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rewarded region: the ad-unlocked region of the region list opens after a watched rewarded
 * ad. The reward records screen (settings) lists the rewards stored.
 */
@RunWith(AppTestRunner.class)
public class RewardScreensTest extends AdTestCase {
    /**
     * This must equal the rewarded unit id the app requests, or the test fill never reaches the ad
     * it loads.
     */
    private static final String REWARD_UNIT = "ca-app-pub-0000000000000000/1000000007";

    @Test
    public void watchedAdUnlocksTheAdRegion() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // This is the same readiness wait as RewardTimeTest.main: the ad config has reached the
        // reward placement.
        AppLauncher.waitFor(launcher, () -> AdManager.getInstance().isRewardShowing(), 10000);
        RegionList.Region adRegion = RegionList.Region.createAutoRegion(LineManager.AUTO_REGION_POWER);
        // Checking that the region starts locked shows the later accessible state comes from the
        // watched ad.
        assertFalse(LineManager.getInstance().isRegionAccessible(adRegion));

        // The fill is added before the row is clicked; with no fill, no ad shows and the wait for
        // a shown ad times out.
        MobileAds.addTestFill(REWARD_UNIT);
        main.findViewById(R.id.location_list).performClick();
        ColorRegionListV2Activity list = AppLauncher.waitForActivity(launcher, ColorRegionListV2Activity.class, 10000);
        // The first tab lists the ad regions; its first row is the ad-unlocked auto region.
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // The rows appear after the screen opens; getChildAt(0) would be null before any row is
        // bound.
        AppLauncher.waitFor(launcher, () -> rows.getChildCount() > 0, 10000);
        rows.getChildAt(0).performClick();
        AppLauncher.waitFor(launcher, MobileAds::isAdShown, 15000);

        // True closes the ad as watched to the end; closing early (false) grants nothing, as
        // RewardTimeTest shows.
        MobileAds.closeShownAd(true);
        // The region list finishing marks the end of the unlock that follows the reward.
        AppLauncher.waitFor(launcher, list::isFinishing, 20000);
        assertTrue(LineManager.getInstance().isRegionAccessible(adRegion));
    }

    @Test
    public void rewardRecordsScreenListsStoredRewards() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // A reward of type 1 (the kind this screen lists) of 150 s was stored earlier.
        RewardRecordInfo reward = new RewardRecordInfo();
        reward.setRewardTime(System.currentTimeMillis());
        reward.setRewardType(1);
        // Marks the record as a successful reward, alongside type 1 and the current time.
        reward.setRewardSucceed(1);
        reward.setRewardSeconds(150);
        // The record is inserted before the records screen opens, so the screen finds it when it
        // reads the rows.
        DbMigrator.getInstance().getDao().insert(reward);

        main.findViewById(R.id.setting).performClick();
        SettingActivity settings = AppLauncher.waitForActivity(launcher, SettingActivity.class, 10000);
        settings.findViewById(R.id.ll_recording).performClick();
        RecordingActivity records = AppLauncher.waitForActivity(launcher, RecordingActivity.class, 10000);
        RecyclerView list = records.findViewById(R.id.recyclerView);
        AppLauncher.waitFor(launcher, () -> list.getChildCount() > 0, 10000);
        // With a record present, the "no record yet" hint must be hidden.
        assertEquals(View.GONE, records.findViewById(R.id.tv_no_record_yet).getVisibility());
        TextView minutes = list.getChildAt(0).findViewById(R.id.tv_reward_seconds);
        // 150 s is 2.5 minutes and shows as "+2Min", so the screen does not round half minutes up.
        assertEquals("+2Min", minutes.getText().toString());
    }
}
