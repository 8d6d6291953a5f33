/*
 * Shows the result of a granted reward: the remaining service time, split into hour, minute and
 * second fields, plus a tips line. onCreate binds the views and wires the confirm button and the
 * close icon to the same action: notify the optional RewardCallback, then dismiss.
 * showRewardResult writes into the bound views, so it must run after the dialog has been created,
 * for example after show().
 */
package com.melnovio.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvofen.colorvpn.R;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.callback.RewardCallback;
import com.melnovio.common.utils.AppUtils;

@SuppressLint("NonConstantResourceId")
public class RewardSucceedDialog extends Dialog {
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    @BindView(R.id.tv_succeed_time)
    TextView tvSucceedTime;

    @BindView(R.id.tv_hour)
    TextView tvHour;

    @BindView(R.id.tv_min)
    TextView tvMin;

    @BindView(R.id.tv_sec)
    TextView tvSec;

    @BindView(R.id.tv_reward_succeed_tips)
    TextView tvRewardSucceedTips;

    @BindView(R.id.iv_close)
    ImageView ivClose;

    /**
     * Optional and set through setCallback; both click handlers skip the call while it is null.
     */
    private RewardCallback callback;

    public RewardSucceedDialog(@NonNull Context context) {
        super(context, R.style.alert_dialog);
    }

    private void setupListeners() {
        btnConfirm.setOnClickListener(v -> {
            if (callback != null) {
                callback.onConfirm();
            }
            dismiss();
        });
        ivClose.setOnClickListener(v -> {
            if (callback != null) {
                callback.onConfirm();
            }
            dismiss();
        });
    }


    public void showRewardResult(RewardResultRsp rewardResult) {
        if (rewardResult != null) {
            // When is_reward_second_max is set, nothing is changed and the layout's own text
            // stays.
            if (!rewardResult.data.is_reward_second_max) {
                String sRemain = AppUtils.formatSecondsToHms(rewardResult.data.service_second);
                String[] split = sRemain.split(":");
                // Only a three-part result is written, so "01:30:00" fills 01, 30 and 00; any
                // other shape leaves the time fields unchanged.
                if (split.length == 3) {
                    tvHour.setText(split[0]);
                    tvMin.setText(split[1]);
                    tvSec.setText(split[2]);
                }
                // Uses the last-reward note when reward_type is 1 or period_count is one below
                // max_count (for example max_count 5 and period_count 4). Otherwise the note gets
                // whole minutes: 5400 seconds gives "90" and 59 gives "0".
                if (!(rewardResult.data.reward_type == 1 || rewardResult.data.period_count == rewardResult.data.max_count-1)){
                    tvRewardSucceedTips.setText(getContext().getString(com.melnovio.common.R.string.reward_succeed_note, "" +
                            rewardResult.data.service_second / 60));
                } else {
                    tvRewardSucceedTips.setText(getContext().getString(com.melnovio.common.R.string.reward_succeed_note_last));
                }
            }
        }
    }

    /**
     * 方法简介: 重写的方法
     * 入参说明: [savedInstanceState]
     * 返回类型: void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reward_succeed);
        ButterKnife.bind(this);
        setupListeners();
    }

    public void setCallback(RewardCallback callback) {
        this.callback = callback;
    }
}
