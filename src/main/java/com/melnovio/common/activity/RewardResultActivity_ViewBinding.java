/*
 * Connects an activity's view fields to views found by id under a root view, and later clears them
 * again. A constructor looks up each required view and stores it in the matching field of the
 * activity. unbind() sets every one of those fields back to null and drops the stored activity. A
 * second unbind() call fails, so each binding can be released only once.
 */
package com.melnovio.common.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class RewardResultActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity until unbind(); null afterwards, which is how a repeated unbind()
     * is detected.
     */
    private RewardResultActivity target;

    @UiThread
    public RewardResultActivity_ViewBinding(RewardResultActivity target) {
        // Searches from the window's decor view, so the activity's content must already be set
        // when this runs, or the lookups below find nothing.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RewardResultActivity_ViewBinding(RewardResultActivity target, View source) {
        this.target = target;

        // Each lookup fails with an error that names the field in the given string if the id is
        // absent under source or the view is not of the requested class; all fifteen fields are
        // required.
        target.ivLoader = Utils.findRequiredViewAsType(source, R.id.iv_loader, "field 'ivLoader'", ImageView.class);
        target.llRewardSucceed = Utils.findRequiredViewAsType(source, R.id.ll_reward_succeed, "field 'llRewardSucceed'", LinearLayout.class);
        target.llRewardFailed = Utils.findRequiredViewAsType(source, R.id.ll_reward_failed, "field 'llRewardFailed'", LinearLayout.class);
        target.llFinishReward = Utils.findRequiredViewAsType(source, R.id.ll_finish_reward, "field 'llFinishReward'", LinearLayout.class);
        target.llRewardProgress = Utils.findRequiredViewAsType(source, R.id.ll_reward_progress, "field 'llRewardProgress'", LinearLayout.class);
        target.tvSucceedTime = Utils.findRequiredViewAsType(source, R.id.tv_succeed_time, "field 'tvSucceedTime'", TextView.class);
        target.btnSucceed = Utils.findRequiredViewAsType(source, R.id.btn_succeed, "field 'btnSucceed'", Button.class);
        target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.tv_hour, "field 'tvHour'", TextView.class);
        target.tvMin = Utils.findRequiredViewAsType(source, R.id.tv_min, "field 'tvMin'", TextView.class);
        target.tvSec = Utils.findRequiredViewAsType(source, R.id.tv_sec, "field 'tvSec'", TextView.class);
        target.tvRewardSucceedTips = Utils.findRequiredViewAsType(source, R.id.tv_reward_succeed_tips, "field 'tvRewardSucceedTips'", TextView.class);
        target.ivClose = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        target.ivFinishClose = Utils.findRequiredViewAsType(source, R.id.iv_finish_close, "field 'ivFinishClose'", ImageView.class);
        target.btnFinishConfirm = Utils.findRequiredViewAsType(source, R.id.btn_finish_confirm, "field 'btnFinishConfirm'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RewardResultActivity target = this.target;
        // Reading the field first and nulling it right after makes a second unbind() throw instead
        // of clearing already-null fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Releasing these references lets the views be collected even if the activity instance
        // outlives its layout.
        target.ivLoader = null;
        target.llRewardSucceed = null;
        target.llRewardFailed = null;
        target.llFinishReward = null;
        target.llRewardProgress = null;
        target.tvSucceedTime = null;
        target.btnSucceed = null;
        target.btnConfirm = null;
        target.tvHour = null;
        target.tvMin = null;
        target.tvSec = null;
        target.tvRewardSucceedTips = null;
        target.ivClose = null;
        target.ivFinishClose = null;
        target.btnFinishConfirm = null;
    }
}
