/*
 * Holds a reward result as public mutable fields: reward_type takes one of the TYPE_ constants,
 * service_second the granted seconds, plus count and limit values, with no logic.
 */
package com.melnovio.common.ad.entity;

import model.ReportEntity;

public class RewardInfo implements ReportEntity {
    /**
     * 奖励成功
     */
    public static final int TYPE_REWARD = 0;
    /**
     * 当日获得奖励
     */
    @Deprecated
    public static final int TYPE_TODAY_GIFT = 1;

    public static final int TYPE_FREE = -1;
    public static final int TYPE_FALLBACK = -2;

    public int reward_type;
    /**
     * 奖励时长（秒）
     */
    public int service_second;
    public boolean is_reward_second_max;
    public int next_second_reward;
    public boolean rewarded;
    public int max_count;
    public int period_count;
}
