package com.melnovio.common.db;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.util.Collections;
import java.util.List;

/**
 * Opens the app database (creating or upgrading its tables) and serves the reward record DAO.
 * migrate runs at start in the main process; before it the DAO is null.
 */
public class DbMigrator {
    private static final String DB_NAME = "tik-db";
    private static volatile DbMigrator instance;
    private DaoSession daoSession;

    public static DbMigrator getInstance() {
        if (instance == null) {
            synchronized (DbMigrator.class) {
                if (instance == null) {
                    instance = new DbMigrator();
                }
            }
        }
        return instance;
    }

    public synchronized void migrate() {
        if (daoSession != null) {
            return;
        }
        try {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(FobApp.getAppContext(), DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        } catch (Exception e) {
            LogUtils.e("DbMigrator", e);
        }
    }

    @Nullable
    public RewardRecordInfoDao getDao() {
        return daoSession == null ? null : daoSession.getRewardRecordInfoDao();
    }

    /** Records of the given reward type, oldest first; empty before migrate. */
    public List<RewardRecordInfo> queryRecordsByType(String type) {
        RewardRecordInfoDao dao = getDao();
        if (dao == null) {
            return Collections.emptyList();
        }
        return dao.queryBuilder().where(RewardRecordInfoDao.Properties.RewardType.eq(type)).list();
    }
}
