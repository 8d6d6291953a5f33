/*
 * Checks that in the test's process DbMigrator hands out a working DAO: a reward record is
 * inserted and then found again by its type.
 */
package com.melnovio.common.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.melnovio.common.db.DbMigrator;
import com.tordevio.core.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the start: the database in the main process (the guide's first and later runs: GuideTest). */
@RunWith(AppTestRunner.class)
public class StartRulesTest {

    @Before
    public void freshInstall() {
        // Wiping every preference first makes the run start like a fresh install.
        PrefsUtils.clearAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void mainProcessOpensTheDatabase() {
        assertNotNull(DbMigrator.getInstance().getDao());
        RewardRecordInfo record = new RewardRecordInfo();
        record.setRewardType(1);
        // nanoTime makes the data unique for each run. The query only needs at least one row of
        // type 1, which is set as an int and asked for as the string "1", so leftover rows do no
        // harm.
        record.setCustomData("start-test-" + System.nanoTime());
        DbMigrator.getInstance().getDao().insert(record);
        assertTrue(DbMigrator.getInstance().queryRecordsByType("1").size() >= 1);
    }
}
