/*
 * Shows the outcome of verifying a purchase. On create it reads the purchase JSON and signature
 * from the launch intent and asks PayManager to verify them. A success goes through
 * onChargeReported to showSuccess. Errors reach checkPayResult, which queries again after 500 ms
 * until retryCount passes 2 and then shows a failure screen. The retryCount and paySucceeded
 * fields are shared by these paths and decide what the single button does.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.tordevio.core.log.LogUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.PayManager;
import com.melnovio.common.pay.entity.ChargeReportInfo;

import error.ErrorInfo;

@SuppressLint("NonConstantResourceId")
public class ColorPayStatusActivity extends BaseActivity {

    public static final String EXTRA_ORIGINAL_JSON = "ORIGINAL_JSON";
    public static final String EXTRA_SIGNATURE = "SIGNATURE";

    @BindView(R.id.iv_success_icon)
    ImageView ivSuccessIcon;
    @BindView(R.id.tv_pay_title)
    TextView tvPayTitle;
    @BindView(R.id.tv_pay_desc)
    TextView tvPayDesc;
    @BindView(R.id.btn_start)
    TextView btnStart;

    /**
     * Both are null if the launch intent lacked the extras; they are passed to verifyPurchase
     * unchanged on every attempt.
     */
    String originalJson;
    String signature;
    /**
     * Counts the queries made again in the current round; the start button resets it to zero for a
     * fresh round.
     */
    int retryCount = 0;
    boolean paySucceeded = false;

    private void checkPayResult(String str) {
        // Trace: the first failure sees 0 and schedules a retry (count becomes 1), then 1 becomes
        // 2, then 2 becomes 3; the fourth failure sees 3 and shows the failure screen, so one
        // round makes four verify calls. The loading dialog is dismissed only here or on success.
        if (retryCount > 2) {
            LogUtils.i("pay result check error 3 times");
            dismissDialog();
            ivSuccessIcon.setImageResource(R.drawable.icon_failed);
            tvPayTitle.setText(getString(R.string.pay_fail_title));
            // Prefers the message from the last failure and falls back to the generic description
            // when that message is null or empty.
            if (!TextUtils.isEmpty(str)) {
                tvPayDesc.setText(str);
            } else {
                tvPayDesc.setText(getString(R.string.pay_fail_desc));
            }
            btnStart.setText(getString(R.string.pay_retry));
            return;
        }
        retryCount++;
        ColorPayStatusActivity activity = this;
        // Posting through the activity's handler delays the next query by half a second instead of
        // querying again at once.
        handler.postDelayed(() -> activity.queryPayStatus(), 500L);
    }

    private void onChargeReported(ChargeReportInfo chargeReportInfo) throws Exception {
        dismissDialog();
        showSuccess();
    }

    private void showSuccess() {
        // This flag switches the button from retry to opening the main activity.
        paySucceeded = true;
        ivSuccessIcon.setImageResource(R.drawable.pament_icon_success);
        tvPayTitle.setText(getString(R.string.congratulations));
        tvPayDesc.setText(getString(R.string.pay_success_tips));
        btnStart.setText(getString(R.string.start));
    }

    private void queryPayStatus() {
        showDialog(getString(R.string.loading), false);
        ColorPayStatusActivity activity = this;
        // RxLife.asOnMain delivers both callbacks on the main thread and ties the subscription to
        // this activity's lifecycle.
        PayManager.getInstance().verifyPurchase(originalJson, signature, true).as(RxLife.asOnMain(this)).subscribe((chargeReportInfo) -> activity.onChargeReported(chargeReportInfo), new PayStatusConsumer(this));
    }

    /**
     * The extra keys are written as literals equal to EXTRA_ORIGINAL_JSON and EXTRA_SIGNATURE, and
     * onCreate reads the same keys back.
     */
    public static void start(Activity activity, String str, String str2) {
        Intent intent = new Intent(activity, ColorPayStatusActivity.class);
        intent.putExtra("ORIGINAL_JSON", str);
        intent.putExtra("SIGNATURE", str2);
        activity.startActivity(intent);
    }

    @OnClick({2131362336})
    public void onBtnStartClicked() {
        // After a success this opens the main activity; otherwise it restarts verification with a
        // cleared retry count.
        if (paySucceeded) {
            ColorMainActivity.launch(this);
        } else {
            retryCount = 0;
            queryPayStatus();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_color_pay_status);
        ButterKnife.bind(this);
        originalJson = getIntent().getStringExtra("ORIGINAL_JSON");
        signature = getIntent().getStringExtra("SIGNATURE");
        // Verification starts right away, so the views must already be bound before this call.
        queryPayStatus();
    }

    /**
     * Forwards to the private error handler and rethrows any exception unchecked through
     * sneakyThrow, so this method declares no checked exception.
     */
    public static void dispatchQueryResult(ColorPayStatusActivity colorPayStatusActivity, ErrorInfo errorInfo) {
        try {
            colorPayStatusActivity.onQueryResult(errorInfo);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void onQueryResult(ErrorInfo errorInfo) throws Exception {
        // Only the message text is used; every error, whatever its kind, counts as one failed
        // attempt.
        checkPayResult(errorInfo.getErrorMsg());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick({2131362584})
    public void onIvCloseClicked() {
        finish();
    }

    /**
     * Generic erasure makes the cast a no-op, so a checked exception is thrown without being
     * declared; the RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable theException) throws T {
        throw (T) theException;
    }
}
