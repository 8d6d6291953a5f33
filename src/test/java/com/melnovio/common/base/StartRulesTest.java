package com.melnovio.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.GuideActivity;
import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.db.DbMigrator;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the start: the guide on the first run only; the database in the main process. */
@RunWith(AppTestRunner.class)
public class StartRulesTest {

    @Before
    public void freshInstall() {
        PrefsUtils.clearAll(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeScreens() {
        ActivityStack.getInstance().finishAll();
    }

    @Test
    public void firstRunOpensTheGuideOverTheMainScreen() {
        Activity top = new AppLauncher().launch();
        assertEquals(GuideActivity.class, top.getClass());
        assertTrue(ActivityStack.getInstance().containsActivity(ColorMainActivity.class));
    }

    @Test
    public void laterRunGoesStraightToTheMainScreen() {
        AppSettings.getInstance().saveGuideShown();
        Activity top = new AppLauncher().launch();
        assertEquals(ColorMainActivity.class, top.getClass());
        assertFalse(ActivityStack.getInstance().containsActivity(GuideActivity.class));
    }

    @Test
    public void mainProcessOpensTheDatabase() {
        assertNotNull(DbMigrator.getInstance().getDao());
        RewardRecordInfo record = new RewardRecordInfo();
        record.setRewardType(1);
        record.setCustomData("start-test-" + System.nanoTime());
        DbMigrator.getInstance().getDao().insert(record);
        assertTrue(DbMigrator.getInstance().queryRecordsByType("1").size() >= 1);
    }
}
