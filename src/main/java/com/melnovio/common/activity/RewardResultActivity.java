/*
 * Shows a progress spinner while a reward is claimed, then either closes on success or shows a
 * failure panel. startReward launches it with a product id and a reward type, and
 * startPendingReward launches it with a JSON AdSession. Two seconds after onCreate,
 * startRewardFlow picks a path: a pending session fetches the server time, rewardType 0 calls
 * getRewardResult, and any other type calls getDailyRewardResult. Results come back through
 * RxLife.asOnMain(this), update shared state in AdManager and ConnectManager, and may write a
 * RewardRecordInfo row and post an AdResult. A pending session is settled later by an AdPlacement
 * or AdWeight event from EventBus.
 */
package com.melnovio.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.entity.RewardInfo;
import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.db.DbMigrator;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import account.SessionManager;
import error.ErrorInfo;
import error.OnError;
import app.executor.ExecutorUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({"NonConstantResourceId"})
public class RewardResultActivity extends BaseActivity {

    @BindView(R2.id.ll_finish_reward)
    LinearLayout llFinishReward;
    @BindView(R2.id.iv_finish_close)
    ImageView ivFinishClose;
    @BindView(R2.id.tv_hour)
    TextView tvHour;
    @BindView(R2.id.tv_min)
    TextView tvMin;
    @BindView(R2.id.tv_sec)
    TextView tvSec;
    @BindView(R2.id.btn_finish_confirm)
    Button btnFinishConfirm;
    @BindView(R2.id.ll_reward_succeed)
    LinearLayout llRewardSucceed;
    @BindView(R2.id.iv_close)
    ImageView ivClose;
    @BindView(R2.id.tv_succeed_time)
    TextView tvSucceedTime;
    @BindView(R2.id.tv_reward_succeed_tips)
    TextView tvRewardSucceedTips;
    @BindView(R2.id.btn_succeed)
    Button btnSucceed;
    @BindView(R2.id.ll_reward_failed)
    LinearLayout llRewardFailed;
    @BindView(R2.id.btn_confirm)
    Button btnConfirm;
    @BindView(R2.id.ll_reward_progress)
    LinearLayout llRewardProgress;
    @BindView(R2.id.iv_loader)
    ImageView ivLoader;

    // True only when the screen was launched by startPendingReward; it selects the server-time
    // path in startRewardFlow.
    private boolean pending;
    // Session parsed from the "data" extra on the pending path. Both onEvent handlers compare its
    // sessionId with the incoming event and ignore every event while this is null.
    private AdModels.AdSession pendingReward;
    private String customData;
    // 0 selects getRewardResult, and any other value selects getDailyRewardResult. The value is
    // also stored in every record that saveRewardRecord writes.
    private int rewardType;
    // Starting at 0 means the first back press during loading always shows the toast, because the
    // current time is far more than 2000 ms after 0.
    private long lastBackPressTime = 0;

    // Writes the server date's epoch milliseconds into the session's startTime, then posts the
    // same session object on EventBus for other subscribers.
    private static void saveRewardTime(AdModels.AdSession data, Date date) throws Exception {
        data.startTime.set(date.getTime());
        EventBus.getDefault().post(data);
    }

    // Rejects a server date more than 30 minutes away from the device clock in either direction.
    // Example: if the device is 31 minutes ahead, diff is 31 minutes and the exception reaches
    // onServerTimeError; at 29 minutes the date passes through unchanged.
    private static Date validateDeviceTime(Date date) throws Exception {
        long diff = System.currentTimeMillis() - date.getTime();
        if (Math.abs(diff) > TimeUnit.MINUTES.toMillis(30)) {
            throw new Exception("Please check device's time setting");
        }
        return date;
    }

    // Error path of requestReward. It records a failure, shows the failure panel, and sets
    // ConnectManager.proxyEnabled to true and lastLineId to 0, the same state that the unrewarded
    // branch of handleRewardResponse and the AdWeight handler set.
    private void onRewardRequestError(ErrorInfo info) throws Exception {
        saveRewardRecord(false, null);
        showRewardFailed();
        ConnectManager icm = ConnectManager.getInstance();
        icm.proxyEnabled = true;
        icm.lastLineId = 0;
    }

    // The failure panel in place of the progress panel (back then closes the screen at once).
    private void showRewardFailed() {
        llRewardProgress.setVisibility(View.GONE);
        ivLoader.clearAnimation();
        llRewardFailed.setVisibility(View.VISIBLE);
    }

    // Server-time fetch or clock check failed. A failure is recorded and the panel shown, but
    // ConnectManager is left unchanged, unlike in onRewardRequestError.
    private void onServerTimeError(ErrorInfo info) throws Exception {
        saveRewardRecord(false, null);
        showRewardFailed();
    }

    // Success needs rsp, rsp.data and rsp.data.rewarded all present and true. Only the success
    // branch writes a record and posts AdResult; the other branch just shows the failure panel.
    private void handleRewardResponse(RewardResultRsp rsp) throws Exception {
        llRewardProgress.setVisibility(View.GONE);
        ivLoader.clearAnimation();
        if (rsp != null && rsp.data != null && rsp.data.rewarded) {
            // subscribe() with no handlers starts the user-info refresh, and this screen finishes
            // without waiting for its result.
            SessionManager.getInstance().refreshUserInfo().subscribe();
            AdManager.getInstance().rewardResult = rsp;
            // Results from getRewardResult are tagged with reward_type 0 before being shared
            // through AdManager, and handleSecondRewardResponse tags its results with 1.
            AdManager.getInstance().rewardResult.data.reward_type = 0;
            ToastUtils.showToast(getString(R.string.reward_succeed_tips));
            saveRewardRecord(true, rsp);
            ConnectManager icm = ConnectManager.getInstance();
            icm.proxyEnabled = false;
            // The AdResult carries the product id and the reward type, so subscribers can tell
            // which claim succeeded.
            EventBus.getDefault().post(new AdModels.AdResult(customData, null, rewardType));
            finish();
        } else {
            llRewardFailed.setVisibility(View.VISIBLE);
            ConnectManager icm = ConnectManager.getInstance();
            icm.proxyEnabled = true;
            icm.lastLineId = 0;
        }
    }

    // validateDeviceTime runs inside map, so a clock mismatch reaches onServerTimeError as a
    // thrown exception, the same way a network failure does.
    private void requestServerTime(AdModels.AdSession data) {
        ApiService.getInstance().getServerDate()
                .map(date -> {
                    return RewardResultActivity.validateDeviceTime(date);
                })
                .as(RxLife.asOnMain(this))
                .subscribe(
                        date -> saveRewardTime(data, date),
                        (OnError) this::onServerTimeError
                );
    }

    @SuppressLint("CheckResult")
    private void requestReward(String customData) {
        ApiService.getInstance().getRewardResult(customData)
                .as(RxLife.asOnMain(this))
                .subscribe(
                        this::handleRewardResponse,
                        (OnError) this::onRewardRequestError
                );
    }

    // Handles the getDailyRewardResult path like handleRewardResponse, but it sets
    // AdManager.paused to true on success and false on failure instead of changing ConnectManager,
    // and it posts no AdResult.
    private void handleSecondRewardResponse(RewardResultRsp rsp) throws Exception {
        llRewardProgress.setVisibility(View.GONE);
        ivLoader.clearAnimation();
        if (rsp != null && rsp.data != null && rsp.data.rewarded) {
            SessionManager.getInstance().refreshUserInfo().subscribe();
            AdManager.getInstance().rewardResult = rsp;
            AdManager.getInstance().rewardResult.data.reward_type = 1;
            ToastUtils.showToast(getString(R.string.reward_succeed_tips));
            saveRewardRecord(true, rsp);
            AdManager.getInstance().paused = true;
            finish();
        } else {
            llRewardFailed.setVisibility(View.VISIBLE);
            AdManager.getInstance().paused = false;
        }
    }

    private void onSecondRewardError(ErrorInfo info) throws Exception {
        showRewardFailed();
        AdManager.getInstance().paused = false;
        saveRewardRecord(false, null);
    }

    private void requestSecondReward(String customData) {
        ApiService.getInstance().getDailyRewardResult(customData)
                .as(RxLife.asOnMain(this))
                .subscribe(
                        this::handleSecondRewardResponse,
                        (OnError) this::onSecondRewardError
                );
    }

    // Called from the delayed task in onCreate. The pending path only fetches the server time; the
    // final outcome comes later from the AdPlacement or AdWeight handlers. customData is null on
    // that path because startPendingReward does not set custom_data.
    private void startRewardFlow(String data) {
        if (pending) {
            pendingReward = JsonUtils.fromJsonString(data, AdModels.AdSession.class);
            requestServerTime(pendingReward);
        } else if (rewardType == 0) {
            requestReward(customData);
        } else {
            requestSecondReward(customData);
        }
    }

    private void bindClickListeners() {
        btnConfirm.setOnClickListener(v
                -> onConfirmClicked(v));
        btnSucceed.setOnClickListener(v
                -> onSucceedClicked(v));
        ivClose.setOnClickListener(v
                -> onCloseClicked(v));
        ivFinishClose.setOnClickListener(v
                -> onFinishCloseClicked(v));
        btnFinishConfirm.setOnClickListener(v
                -> onFinishConfirmClicked(v));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_result);
        ButterKnife.bind(this);
        pending = getIntent().getBooleanExtra("pending", false);
        String data = getIntent().getStringExtra("data");
        customData = getIntent().getStringExtra("custom_data");
        rewardType = getIntent().getIntExtra("rewardType", 0);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.reward_progress_round_rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        animation.setInterpolator(interpolator);
        ivLoader.startAnimation(animation);
        llRewardProgress.setVisibility(View.VISIBLE);
        // During the two-second delay the progress panel stays visible, so back presses follow the
        // double-press rule in onKeyDown.
        ExecutorUtils.postDelayedBackground(() -> startRewardFlow(data), 2000);
        bindClickListeners();
    }

    @Override
    protected void onDestroy() {
        if (ivLoader.getAnimation() != null) {
            ivLoader.clearAnimation();
        }
        super.onDestroy();
    }

    // An AdWeight event whose key equals the pending session id marks the claim as failed. It
    // resets ConnectManager the same way onRewardRequestError does and shows the failure panel,
    // but writes no record.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.AdWeight weight) {
        if (pendingReward != null && pendingReward.sessionId.equals(weight.key)) {
            ConnectManager icm = ConnectManager.getInstance();
            icm.proxyEnabled = true;
            icm.lastLineId = 0;
            showRewardFailed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the reward is loading, a second back press within 2 s closes the screen
        if (keyCode == KeyEvent.KEYCODE_BACK
                && llRewardProgress.getVisibility() == View.VISIBLE) {
            // Example: a press at 10,000 ms with lastBackPressTime at 0 shows the toast and stores
            // 10,000. A second press at 11,500 ms is 1,500 ms later, which is not over 2000, so
            // the screen finishes.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.showToast("Getting reward,wait for minute");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // All five buttons only close the screen, because the outcome was already applied before the
    // panel appeared.
    private void onConfirmClicked(View v) {
        finish();
    }

    private void onSucceedClicked(View v) {
        finish();
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onFinishCloseClicked(View v) {
        finish();
    }

    private void onFinishConfirmClicked(View v) {
        finish();
    }


    // Stores groupId in AdManager.lastFailReason and returns true when sortOrder is exactly -2.
    // Any other sortOrder changes nothing and returns false.
    public static boolean applyInitToken(AdModels.AdPlacement sessionData) {
        if (sessionData.sortOrder == -2) {
            AdManager.getInstance().lastFailReason.set(sessionData.groupId);
            return true;
        }
        return false;
    }

    // Does nothing for a null context. Otherwise it puts the session as JSON in "data" and sets
    // pending to true; rewardType then defaults to 0 and custom_data is absent.
    public static void startPendingReward(Context context, AdModels.AdSession data) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, RewardResultActivity.class);
        intent.putExtra("data", JsonUtils.toJson(data));
        intent.putExtra("pending", true);
        context.startActivity(intent);
    }

    // productId becomes customData, which is sent to the server and written into the saved
    // records.
    public static void startReward(Context context, String productId, int rewardType) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, RewardResultActivity.class);
        intent.putExtra("custom_data", productId);
        intent.putExtra("rewardType", rewardType);
        context.startActivity(intent);
    }

    // Settles a pending claim whose session id equals placement.name. If the session params hold a
    // non-empty init_token, only that token goes into lastFailReason. Otherwise a RewardResultRsp
    // is built from the placement's counts and stored in AdManager. In both cases the handler
    // shows the success toast, posts AdResult with placement.name and sortOrder, and finishes.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.AdPlacement placement) {
        if (pendingReward == null || !pendingReward.sessionId.equals(placement.name)) {
            return;
        }
        llRewardProgress.setVisibility(View.GONE);
        ivLoader.clearAnimation();
        String initToken = pendingReward.params.getString("init_token");
        if (initToken != null && !TextUtils.isEmpty(initToken)) {
            AdManager.getInstance().lastFailReason.set(initToken);
        } else {
            // A sortOrder of 1 also marks today's gift as shown.
            if (placement.sortOrder == 1) {
                AdManager.getInstance().markTodayGiftShown();
            }
            RewardResultRsp result = new RewardResultRsp();
            result.setCode(0);
            RewardInfo data = new RewardInfo();
            result.data = data;
            data.service_second = placement.count;
            data.period_count = placement.legacyFlagB;
            data.max_count = placement.legacyFlagC;
            data.next_second_reward = placement.legacyFlagA;
            // Example: period_count 3 with max_count 3 gives is_reward_second_max true, while 2
            // with 3 gives false. rewarded is true only when service_second, taken from
            // placement.count, is above 0.
            data.is_reward_second_max = data.period_count >= data.max_count;
            data.reward_type = placement.sortOrder;
            data.rewarded = data.service_second > 0;
            AdManager.getInstance().rewardResult = result;
            ConnectManager icm = ConnectManager.getInstance();
            icm.proxyEnabled = false;
            // On this path rewardType and customData are unset, so the record takes its type from
            // the session priority, its key from the session id and its seconds from
            // placement.count.
            insertRewardRecord(true, pendingReward.sessionId, pendingReward.priority, placement.count);
        }
        ToastUtils.showToast(getString(R.string.reward_succeed_tips));
        EventBus.getDefault().post(new AdModels.AdResult(placement.name, null, placement.sortOrder));
        finish();
    }

    // Builds the same record as saveRewardRecord, but takes the key, type and seconds from its
    // arguments; the (int) cast keeps only the low 32 bits of count.
    private void insertRewardRecord(boolean b, String key, int priority, long count) {
        RewardRecordInfo record = new RewardRecordInfo();
        record.setRewardTime(System.currentTimeMillis());
        record.setRewardType(priority);
        record.setCustomData(key);
        record.setRewardSucceed(b ? 1 : 0);
        record.setRewardSeconds((int) count);
        // When the DAO is null, no row is written and no error is raised.
        if (DbMigrator.getInstance().getDao() != null) {
            DbMigrator.getInstance().getDao().insert(record);
        }
    }

    // Uses this screen's rewardType and customData. Seconds are set only for a success that comes
    // with response data, so failure records leave that field at RewardRecordInfo's default.
    public void saveRewardRecord(boolean succeed, RewardResultRsp data) {
        RewardRecordInfo record = new RewardRecordInfo();
        record.setRewardTime(System.currentTimeMillis());
        record.setRewardType(rewardType);
        record.setCustomData(customData);
        record.setRewardSucceed(succeed ? 1 : 0);
        if (succeed && data != null && data.data != null) {
            record.setRewardSeconds(data.data.service_second);
        }
        if (DbMigrator.getInstance().getDao() != null) {
            DbMigrator.getInstance().getDao().insert(record);
        }
    }

}
