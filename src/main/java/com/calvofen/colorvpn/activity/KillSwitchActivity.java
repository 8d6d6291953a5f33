/*
 * Lets the user turn the kill switch on or off. onCreate binds the views and copies the stored
 * setting into ivSelect's selected state. Each tap on ivSelect flips that state and writes the new
 * value back to AppSettings, so the view and the setting stay equal.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.firebase.FirebaseTracker;

@SuppressLint("NonConstantResourceId")
public class KillSwitchActivity extends BaseActivity {
    @BindView(R.id.tv_ks)
    TextView tvKs;
    @BindView(R.id.iv_select)
    ImageView ivSelect;
    @BindView(R.id.iv_right)
    ImageView ivRight;

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kill_switch);
        ButterKnife.bind(this);
        refreshSwitchState();
    }

    @SuppressLint("SetTextI18n")
    private void refreshSwitchState() {
        boolean isKillSwitch = AppSettings.getInstance().isKillSwitchOn();
        ivSelect.setSelected(isKillSwitch);
    }

    @OnClick(R.id.iv_select)
    public void onIvSelectClicked() {
        FirebaseTracker.getInstance().logEvent("kill_switch_click");
        // 点击切换
        boolean nowSelected = !ivSelect.isSelected();
        ivSelect.setSelected(nowSelected);
        AppSettings.getInstance().setKillSwitch(nowSelected);
    }
}
