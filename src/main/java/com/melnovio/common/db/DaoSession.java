/*
 * greenDAO session over the app database that holds the single reward-record DAO.
 * DaoMaster.newSession builds it from the master's config map and an identity scope type, and
 * getRewardRecordInfoDao hands out that DAO.
 */
package com.melnovio.common.db;

import com.melnovio.common.ad.entity.RewardRecordInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {
    private final RewardRecordInfoDao rewardRecordInfoDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The clone keeps this session's identity scope separate from the master's config. The map
        // must hold RewardRecordInfoDao, which DaoMaster registers.
        DaoConfig config = daoConfigMap.get(RewardRecordInfoDao.class).clone();
        // Session scope caches entities by key for this session, while None turns that caching
        // off.
        config.initIdentityScope(type);
        rewardRecordInfoDao = new RewardRecordInfoDao(config, this);
        registerDao(RewardRecordInfo.class, rewardRecordInfoDao);
    }

    public RewardRecordInfoDao getRewardRecordInfoDao() {
        return rewardRecordInfoDao;
    }
}
