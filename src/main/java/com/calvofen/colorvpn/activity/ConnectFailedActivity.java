/*
 * Result screen shown after a failed connection and started for a result by the caller; it shows
 * the current line name from AppOpenAdManager and hands its FrameLayout to the base class as the
 * result container.
 */
package com.calvofen.colorvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.melnovio.common.activity.BaseResultActivity;
import com.melnovio.common.openad.AppOpenAdManager;

public class ConnectFailedActivity extends BaseResultActivity {

    @BindView(R.id.tv_line_name)
    TextView tvLineName;
    @BindView(R.id.fl_result)
    FrameLayout flResult;

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ConnectFailedActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @OnClick(R.id.btn_reconnect)
    public void onReconnectClicked() {
        // RESULT_OK tells the caller's onActivityResult, under the request code it passed to
        // start, that the user asked to reconnect.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_failed;
    }

    @Override
    protected FrameLayout getResultContainer() {
        return flResult;
    }

    @Override
    protected void bindData() {
        super.bindData();
        tvLineName.setText(AppOpenAdManager.getInstance().getCurrentLineName());
    }
}
