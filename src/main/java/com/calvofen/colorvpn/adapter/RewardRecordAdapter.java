/*
 * Shows each reward record as one row, with its reward time formatted as year-month-day
 * hour:minute and the reward amount converted from seconds to minutes.
 */
package com.calvofen.colorvpn.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvofen.colorvpn.R;
import com.tordevio.core.util.DateFormatUtils;
import com.melnovio.common.ad.entity.RewardRecordInfo;

import java.util.List;

public class RewardRecordAdapter extends BaseQuickAdapter<RewardRecordInfo, BaseViewHolder> {
    public RewardRecordAdapter(@Nullable List<RewardRecordInfo> data) {
        super(R.layout.item_reward_record, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RewardRecordInfo info) {
        // The amount is the seconds divided by 60, with a plus sign and a Min suffix, so 600
        // seconds reads +10Min.
        helper.setText(R.id.tv_record_time, DateFormatUtils.formatTimestamp(info.getRewardTime(), "yyyy-MM-dd HH:mm"))
                .setText(R.id.tv_reward_seconds, "+" + info.getRewardSeconds() / 60 + "Min");
    }
}
