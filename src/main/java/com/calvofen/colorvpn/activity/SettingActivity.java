/*
 * Acts as the settings menu: each row bound by ButterKnife opens another screen, a dialog, the
 * store page or a share action. While the activity is registered with EventBus, a
 * ProtocolInfo.ProtoChangeEvent delivered on the main thread closes it.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.dialog.ColorFeedbackDialog;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.line.entity.ProtocolInfo;
import com.melnovio.common.utils.DialogFragmentUtils;
import com.melnovio.common.utils.ShareUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class SettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding after setContentView connects each @OnClick method below to its row; without it,
        // no row responds.
        ButterKnife.bind(this);
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProtoChange(final ProtocolInfo.ProtoChangeEvent event) {
        finish();
    }

    @OnClick(R.id.ll_about)
    public void onAboutClicked() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    @OnClick(R.id.ll_app_proxy)
    public void onAppProxyClicked() {
        startActivity(new Intent(this, AppProxyActivity.class));
    }

    @OnClick(R.id.iv_back)
    public void onBackClicked() {
        finish();
    }

    @OnClick(R.id.ll_feedback)
    public void onFeedbackClicked() {
        // The tag "feedback" is the same one DisconnectActivity uses for this dialog.
        DialogFragmentUtils.showDialog("feedback", this, ColorFeedbackDialog.class);
    }

    @OnClick(R.id.ll_kill_switch)
    public void onKillSwitchClicked() {
        startActivity(new Intent(this, KillSwitchActivity.class));
    }

    @OnClick(R.id.ll_premium)
    public void onPremiumClicked() {
        UpgradeVipActivity.start(this, -1);
    }

    @OnClick(R.id.ll_protocol)
    public void onProtocolClicked() {
        startActivity(new Intent(this, ProtocolActivity.class));
    }

    @OnClick(R.id.ll_rate)
    public void onRateClicked() {
        AppSettings.getInstance().openGooglePlay(this);
    }

    @OnClick(R.id.ll_recording)
    public void onRecordingClicked() {
        RecordingActivity.start(this);
    }

    @OnClick(R.id.ll_share)
    public void onShareClicked() {
        ShareUtils.shareApp(this);
    }

    @OnClick(R.id.ll_whatsapp)
    public void onWhatsappClicked() {
        // A null or empty join_group_url makes the tap do nothing. Otherwise a VIEW intent for the
        // link is sent, and the system picks an app to handle it.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getAppInfo().join_group_url)) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(AppSettings.getInstance().getAppInfo().join_group_url)));
        }
    }
}
