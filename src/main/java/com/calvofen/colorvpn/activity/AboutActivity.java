/*
 * Shows the about screen, which has the version text, privacy and terms pages opened in
 * WebViewActivity, an update check, and a log upload triggered by rapid taps on the icon. onCreate
 * binds views and click handlers through ButterKnife before it fills the version text.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.web.WebViewActivity;

@SuppressLint("NonConstantResourceId")
public class AboutActivity extends BaseActivity {
    @BindView(R.id.tv_version_name)
    TextView tvVersionName;

    private long lastClickTime = 0L;
    private int clickCount = 0;

    /**
     * Success consumer for the log upload, run on the main thread through RxLife; it declares
     * Exception to fit the consumer shape.
     */
    private void onUploadSuccess(BaseResponse response) throws Exception {
        LogUtils.i("Uploading Success");
        ToastUtils.showToast(this, getResources().getString(R.string.upload_success));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must precede updateVersionName, since binding is what sets tvVersionName.
        ButterKnife.bind(this);
        updateVersionName();
    }

    // Several quick taps on the icon upload the log.
    @OnClick(R.id.iv_icon)
    public void onIconClick() {
        // A gap over 1000 ms resets the count to 0, so the first tap of a run counts 0 and five
        // more taps, each within a second of the previous one, reach 5, which is six taps in all.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 1000) {
            clickCount = 0;
        } else {
            clickCount++;
        }
        lastClickTime = currentTime;

        if (clickCount == 5) {
            clickCount = 0;
            // The catch only covers exceptions thrown while building and subscribing the upload
            // chain.
            try {
                ToastUtils.showToast(this, getResources().getString(R.string.uploading_log));
                // The subscription is tied to this activity's lifecycle and delivers on the main
                // thread.
                LogUploader.getInstance()
                        .upload("click")
                        .as(RxLife.asOnMain(this))
                        .subscribe(this::onUploadSuccess);
            } catch (Exception e) {
                LogUtils.e("LogHelper  upLoadLog .. Exception == " + e.toString());
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateVersionName() {
        // Produces "v", the version name, two spaces, "build" and the integer version code.
        tvVersionName.setText(String.format("v%s  build %d", DeviceInfo.getVersionName(), DeviceInfo.getVersionCode(this)));
    }

    @OnClick(R.id.rl_private)
    public void onRlPrivateClicked() {
        WebViewActivity.startWebActivity(this, getResources().getString(R.string.privacy_rul));
    }

    @OnClick(R.id.rl_service)
    public void onRlServiceClicked() {
        WebViewActivity.startWebActivity(this, getResources().getString(R.string.terms_service_rul));
    }

    @OnClick(R.id.rl_update)
    public void onRlUpdateClicked() {
        AppSettings.getInstance().checkAppUpdate(this, false);
    }

}
