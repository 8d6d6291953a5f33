/*
 * Home screen of a VPN client that shows connection state, traffic figures, IP and selected
 * region, and routes every connect or disconnect tap through login, region and rewarded-ad checks.
 * Taps on the big and small connect views go to reportDisconnectClickThenTryConnect and then
 * toggleConnection. When not connected, tryConnectWithAd chooses between the upgrade screen, an ad
 * request whose token is kept in adSlot, and doDisconnectClick, which registers first if needed
 * and then connects. Ad outcomes return through the event bus and onResume, and both pass the
 * consumed fail reason to handlePendingAdId. setConnectState stamps lastStateChangeNanos so that a
 * delayed reset only applies if no newer state followed.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.BaseBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.VpnManager;
import com.calvofen.colorvpn.adapter.RegionAdapter2;
import com.calvofen.colorvpn.dialog.ColorFeedbackDialog;
import com.calvofen.colorvpn.widget.ConnBtnView;
import com.calvofen.colorvpn.widget.ConnStateView;
import com.calvofen.colorvpn.widget.ProgressView;
import com.calvofen.colorvpn.widget.TimeAdBanner;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.activity.ConnectActivity;
import com.melnovio.common.activity.RewardResultActivity;
import com.melnovio.common.adapter.SimpleTextAdapter;
import com.melnovio.common.ad.AdHost;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.ConsentManager;
import com.melnovio.common.ad.TokenAdOperator;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.HandlerProvider;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.line.available.ConnectIpEvent;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.overwrite.OverwriteHelper;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.DialogFragmentUtils;
import com.melnovio.common.utils.ImageLoader;
import com.melnovio.common.utils.TrafficMonitor;

import account.SessionManager;
import error.ErrorInfo;
import app.executor.ExecutorUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home activity built on ConnectActivity. The parent drives the connection and calls the hooks
 * overridden here (banner, result screens, offline-region dialog, state changes), while this class
 * owns the views and the click and ad flow.
 */
@SuppressLint({"CheckResult", "NonConstantResourceId"})
public class ColorMainActivity extends ConnectActivity implements View.OnClickListener, AdHost {
    @BindView(R.id.conn_btn_view)
    ConnBtnView bottomConnectView;
    @BindView(R.id.iv_bottom_connect)
    ImageView ivBottomConnect;
    @BindView(R.id.iv_get_premium)
    ImageView ivGetPremium;
    @BindView(R.id.iv_ip)
    ImageView ivIp;
    @BindView(R.id.iv_region_type)
    ImageView ivRegionType;
    @BindView(R.id.iv_special_gift)
    ImageView ivSpecialGift;
    @BindView(R.id.ll_bottom)
    LinearLayout llBottom;
    @BindView(R.id.location_list)
    LinearLayout llLocationList;
    @BindView(R.id.fl_home_banner)
    FrameLayout mHomeBanner;
    @BindView(R.id.conn_state_view)
    ConnStateView middleConnectView;
    @BindView(R.id.progress_view)
    ProgressView progressView;
    @BindView(R.id.rl_premium)
    ViewGroup rlPremium;
    @BindView(R.id.tv_ads_expire)
    TextView tvAdsExpire;
    @BindView(R.id.tv_connect_status)
    CheckedTextView tvConnectStatus;
    @BindView(R.id.tv_download)
    TextView tvDownload;
    @BindView(R.id.tv_ip)
    TextView tvIp;
    @BindView(R.id.tv_upload)
    TextView tvUpload;
    private DrawerLayout drawerLayout;
    // Read from the launch intent in initServices. When false the guide opens at once if it has
    // not been shown; when true it waits for onAdFinish after a splash ad.
    private boolean isAdJump = false;
    // Time of the latest setConnectState branch, from System.nanoTime. resetConnectingState
    // compares against it so a stale delayed reset does nothing.
    private final AtomicLong lastStateChangeNanos = new AtomicLong(0);
    private TextView locationText;
    private ImageView locationLogo;
    private TimeAdBanner timeAdBanner;
    // Holds the token of the ad request started in tryConnectWithAd. The same instance goes to
    // TimeAdBanner. Incoming ad events and pending ids only count when they match this token.
    private final TokenAdOperator adSlot = new TokenAdOperator();

    // Resumes a connect after an ad, but only for an id equal to the current adSlot token, so ids
    // from other requests are ignored. It passes isPending=true, so an inaccessible region returns
    // early instead of requesting yet another ad.
    private void handlePendingAdId(String pendingAdId) {
        if (pendingAdId != null && !TextUtils.isEmpty(pendingAdId) && pendingAdId.equals(adSlot.getToken())) {
            RegionList.Region region = LineManager.getInstance().getCurrentRegion();
            if (region != null) {
                VpnManager.getInstance().notifyStatus(region.getUniqueKey(), pendingAdId);
            }
            updateConnectionUi();
            tryConnectWithAd(true);
        }
    }

    // Connect entry point. It logs the click, reports the region label (auto or not), and then
    // either registers first or connects. Note that the registration path connects with
    // connectNow, while the logged-in path uses connectWithDelay.
    private void doDisconnectClick() {
        FirebaseTracker.getInstance().logEvent("connect_click");
        if (LineManager.isAutoRegion(LineManager.getInstance().getCurrentRegion())) {
            ReportManager.getInstance().reportRacing("home", "connectRewardRegion");
        } else {
            ReportManager.getInstance().reportRacing("home", "connectFreeRegion");
        }
        if (!SessionManager.getInstance().isLoggedIn()) {
            LogUtils.i("click connect and not register, call register first");
            // The loading dialog stays up until onRegisterSuccess or the error consumer dismisses
            // it. RxLife binds the subscription to this activity on the main thread.
            showDialogRes(R.string.loading, false);
            SessionManager.getInstance().loginOrRegister().as(RxLife.asOnMain(this)).subscribe(info -> onRegisterSuccess(info), new MainConsumer(this));
        } else {
            LogUtils.i("click connect and has register, start connect");
            connectWithDelay();
        }
    }

    // Closes the loading dialog from doDisconnectClick and connects immediately, with no delay.
    private void onRegisterSuccess(UserInfo info) throws Exception {
        dismissDialog();
        connectNow();
    }

    // Reached through handleRegisterError, which lets this checked-throwing method be called where
    // no checked exception is allowed.
    private void onRegisterError(ErrorInfo errorInfo) throws Exception {
        dismissDialog();
        ToastUtils.showToast(errorInfo.getErrorMsg());
    }

    // Expects "download,upload" as one string, e.g. "1.2KB/s,300B/s" puts the two halves into the
    // two labels. Empty input, or any split that is not exactly two parts, leaves the labels as
    // they were. Because String.split drops trailing empty strings, "1KB/s," splits into one part
    // and is ignored.
    private void updateTrafficStats(String str) {
        if (!StringUtils.isEmpty(str)) {
            String[] split = str.split(",");
            if (2 == split.length) {
                tvDownload.setText(split[0]);
                tvUpload.setText(split[1]);
            }
        }
    }

    private void onBottomConnectClick() {
        reportDisconnectClickThenTryConnect("home_click_connect_small");
    }

    // Positive choice in the offline dialog. It swaps to the equivalent region, tells VpnManager
    // the new key alongside the old one, updates the selection, and only then hands the new region
    // to the waiting consumer.
    private void onRegionConfirmed(RegionList.Region region, Consumer consumer, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        RegionList.Region findEquivalentRegion = LineManager.getInstance().findEquivalentRegion(region);
        VpnManager.getInstance().notifyStatus(findEquivalentRegion.getUniqueKey(), region.getUniqueKey());
        onRegionChanged(findEquivalentRegion);
        consumer.accept(findEquivalentRegion);
    }

    // Neutral choice: keeps the region that was reported down and passes it on unchanged.
    private static void acceptRegionAndDismiss(Consumer consumer, RegionList.Region region, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        consumer.accept(region);
    }

    // Cancelling the offline dialog also aborts the connect attempt in progress.
    private void onDialogCancelled(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        cancelConnecting();
    }

    // Maps list rows to dialog buttons in the order built in handleOfflineRegion: row 0 switches
    // to auto (positive), row 1 keeps the region (neutral), and any other row cancels.
    private static void onServerDialogItemClick(DialogInterface.OnClickListener confirmCallback, MaterialDialog dialog,
                                                  DialogInterface.OnClickListener acceptCallback, DialogInterface.OnCancelListener cancelCallback,
                                                  BaseQuickAdapter adapter, View itemView, int position) {
        if (position == 0) {
            confirmCallback.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        } else if (position == 1) {
            acceptCallback.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        } else {
            cancelCallback.onCancel(dialog);
        }
    }

    // Runs 1500 ms after a disconnect state. Example: a disconnect stamps 100 and posts a check
    // for 100; if a connecting state stamps 200 first, the values differ and the views are left
    // alone.
    private void resetConnectingState(long expectedTs) {
        if (lastStateChangeNanos.get() == expectedTs) {
            middleConnectView.setConnected(false);
            bottomConnectView.enableClick();
        }
    }

    // With connectState 1 this disconnects: it flags the request, checks the ad only while this
    // activity is on top, animates, and stops all VPN connections. Otherwise it goes to the
    // ad-gated connect path. shouldReport is true only for user taps, so event-bus and failure
    // retries skip the VPN-mode upload.
    private void toggleConnection(boolean shouldReport) {
        if (connectState == 1) {
            LogUtils.i("click connect and has connect, call disconnect");
            isConnectRequested = true;
            if (ActivityStack.getInstance().isCurrentActivity(ColorMainActivity.class)) {
                isAdLoaded();
            }
            bottomConnectView.slideToStartSlow();
            middleConnectView.startRipple();
            com.melnovio.common.connect.vpn.VpnManager.getInstance().stopAll();
            FirebaseTracker.getInstance().logEvent("disconnect_click");
        } else {
            if (shouldReport) {
                ReportManager.getInstance().getUserApi().uploadVpnMode(1, LineManager.getInstance().getVpnMode().getName());
            }
            FirebaseTracker.getAnalyticsTracker().logEvent(LineManager.getInstance().getSelectedTitle());
            tryConnectWithAd(false);
        }
    }

    private void reportDisconnectClickThenTryConnect(String action) {
        // The report label is taken from the state before toggling, since toggleConnection changes
        // it afterwards.
        String type = connectState == 1 ? "start_connect" : "end_connect";
        ReportManager.getInstance().reportRacing(type, action);
        toggleConnection(true);
    }

    // Applies OverwriteHelper first, so the checks below see its result. An expired user goes
    // straight to the connect path. Otherwise a paid region opens the upgrade screen (source 5),
    // an inaccessible region requests a rewarded ad, and any other region connects.
    private void tryConnectWithAd(boolean isPending) {
        OverwriteHelper.apply();
        if (SessionManager.getInstance().isUserExpiredNow()) {
            doDisconnectClick();
            return;
        }
        RegionList.Region region = LineManager.getInstance().getCurrentRegion();
        // A fresh id for each call becomes the init token of this ad request, so a result is tied
        // to this attempt only.
        String uuid = UUID.randomUUID().toString();

        // Update UI
        updateConnectionUi();

        if (LineManager.isPaidRegion(region)) {
            AdNavigator.openUpgradeVip(this, 5);
        } else if (region != null && !LineManager.getInstance().isRegionAccessible(region)) {
            // A retry from handlePendingAdId stops here rather than chaining a new ad request.
            if (isPending) {
                return;
            }
            // When the user has hit the video-ad limit, only a toast is shown and no request is
            // made.
            if (!SessionManager.getInstance().getUserInfoOrEmpty().is_video_ads_max) {
                AdRequest2 adRequest = AdRequest2.createEmpty();
                adSlot.saveInitToken(adRequest, uuid);
                AdNavigator.postAdEvent(adRequest);
            } else {
                ToastUtils.showToast(R.string.please_try_again_later);
            }
        } else {
            doDisconnectClick();
        }
    }

    // Reads the current selection from LineManager. An empty icon URL falls back to the bundled
    // auto-select drawable instead of loading an image.
    private void refreshRegionViews() {
        locationText.setText(LineManager.getInstance().getSelectedName());
        String selectedIcon = LineManager.getInstance().getSelectedIcon();
        RegionList.Region region = LineManager.getInstance().getCurrentRegion();
        ivRegionType.setImageResource(RegionAdapter2.getRegionStatusIcon(region));
        if (!TextUtils.isEmpty(selectedIcon)) {
            ImageLoader.loadImageTransformed(locationLogo, selectedIcon);
        } else {
            locationLogo.setImageResource(R.drawable.icon_autoselect);
        }
    }

    public static void launch(Context context) {
        // The refresh is fired without waiting, so the screen opens at once and may show older
        // user data at first.
        SessionManager.getInstance().refreshUserInfo().subscribe();
        Intent intent = new Intent(context, ColorMainActivity.class);
        // CLEAR_TOP reuses a running instance in the task and closes anything stacked above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void updateConnectionUi() {
        // Region views refresh on every call. The countdown part below runs only while a reward is
        // showing.
        this.refreshRegionViews();
        if (!AdManager.getInstance().isRewardShowing()) {
            return;
        }
        // Time left in the reward window, floored at zero. Example: a window ending 90,500 ms from
        // now gives 90 remaining seconds, because toSeconds truncates.
        long remainingMillis = Math.max(0L, SessionManager.getInstance().getAdsRewardWindow() - System.currentTimeMillis());
        if (remainingMillis > 0L) {
            long adsExpireMillis = Math.max(0L, SessionManager.getInstance().getAdsExpireMillis());
            TimeUnit unit = TimeUnit.MILLISECONDS;
            remainingSeconds = unit.toSeconds(remainingMillis);
            totalSeconds = unit.toSeconds(adsExpireMillis);
            this.onCountdownTick();
        } else if (SessionManager.getInstance().isUserExpiredNow()) {
            remainingSeconds = 0L;
            totalSeconds = 0L;
            this.onCountdownTick();
        }
    }

    @Override
    protected void setProgressText(String text, float fraction) {
        this.tvAdsExpire.setText(text);
        this.progressView.setPercent(fraction);
        super.setProgressText(text, fraction);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onIpInfoSaved() {
        // Disconnected: warning icon and pink text. The saved IP replaces the text only when it is
        // non-empty; otherwise the previous text stays.
        if (!connected) {
            ivIp.setImageResource(R.drawable.homepage_icon_notice);
            tvIp.setTextColor(getResources().getColor(R.color.color_F2709C));
            if (!TextUtils.isEmpty(AppSettings.getInstance().getIpInfo().getIp())) {
                tvIp.setText("IP: " + AppSettings.getInstance().getIpInfo().getIp());
            }
            ivBottomConnect.setImageResource(R.drawable.icon_connect_small);
        } else {
            ivBottomConnect.setImageResource(R.drawable.icon_connected_small);
            // Connected: shows the current VPN host, or a dash placeholder while the host is
            // empty.
            if (TextUtils.isEmpty(com.melnovio.common.connect.vpn.VpnManager.getInstance().getCurrentHost())) {
                tvIp.setText("————");
            } else {
                tvIp.setText("IP: " + com.melnovio.common.connect.vpn.VpnManager.getInstance().getCurrentHost());
            }
            tvIp.setTextColor(getResources().getColor(R.color.color_71C9A8));
            ivIp.setImageResource(R.drawable.homepage_icon_safe);
        }
    }

    @Override
    protected void prepareAd() {
        isConnectRequested = true;
        if (ActivityStack.getInstance().isCurrentActivity(ColorMainActivity.class) && !SessionManager.getInstance().isLoggedIn()) {
            isAdLoaded();
        }
        bottomConnectView.slideToStartSlow();
        middleConnectView.startRipple();
        com.melnovio.common.connect.vpn.VpnManager.getInstance().stopAll();
        FirebaseTracker.getInstance().logEvent("disconnect_click");
    }

    @Override
    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
    protected void setConnectState(int vpnStatus) {
        // Status 2 means connecting, 1 means connected, and anything else means disconnected. Each
        // branch stamps lastStateChangeNanos so a delayed reset can tell whether it is stale.
        long statusTs;
        LogUtils.i("setState:" + vpnStatus);

        if (vpnStatus == 2) {
            // While busy, a repeated connecting status returns here, skipping the IP refresh and
            // the parent call as well.
            if (isConnectBusy()) {
                return;
            }
            statusTs = System.nanoTime();
            lastStateChangeNanos.set(statusTs);
            LogUtils.i("start loading vpnStatus = " + connectState + " | state = " + vpnStatus);
            tvConnectStatus.setChecked(false);
            tvConnectStatus.setText(R.string.state_connecting);
            middleConnectView.startRipple();
            bottomConnectView.slideToEndSlow();
        } else if (vpnStatus == 1) {
            tvConnectStatus.setText(R.string.connected);
            tvConnectStatus.setChecked(true);
            // Traffic monitoring and the service notification run only between the connected and
            // disconnected states.
            TrafficMonitor.getInstance().start();
            ConnectManager.getInstance().notifyService(true);
            middleConnectView.setConnected(true);
            bottomConnectView.showConnected();
            bottomConnectView.enableClick();
            statusTs = System.nanoTime();
            lastStateChangeNanos.set(statusTs);
        } else {
            TrafficMonitor.getInstance().stop();
            dismissWaitDialog(false);
            tvConnectStatus.setChecked(false);
            tvConnectStatus.setText(R.string.not_connected);
            ConnectManager.getInstance().notifyService(false);
            statusTs = System.nanoTime();
            lastStateChangeNanos.set(statusTs);
            bottomConnectView.slideToStartNow();

            // The lambda captures this branch's stamp. resetConnectingState skips its work if a
            // later state has stamped since.
            ExecutorUtils.postDelayedBackground(()->resetConnectingState(statusTs),1500L);
        }
        // IP views are refreshed before the parent processes the new status.
        onIpInfoSaved();
        super.setConnectState(vpnStatus);
    }

    @Override
    protected void onBannerLoaded() {
        super.onBannerLoaded();
        // The home banner container is shown only while a banner is loaded.
        mHomeBanner.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBannerRemoved() {
        super.onBannerRemoved();
        mHomeBanner.setVisibility(View.GONE);
    }

    @Override
    protected void initServices() {
        // Parent setup runs first. If no region is selected, an auto region becomes the current
        // one, so the later views always have a selection to show.
        super.initServices();
        if (LineManager.getInstance().getCurrentRegion() == null) {
            onRegionChanged(RegionList.Region.createAutoRegion(1001));

        }
        isAdJump = getIntent().getBooleanExtra("isAdJump", false);
        TrafficMonitor.getInstance().init();
        // Each monitor update feeds updateTrafficStats as one "download,upload" string.
        TrafficMonitor.getInstance().setListener(this::updateTrafficStats);
        AdManager.getInstance().showConnectResultView(
                this, null
        );
        onIpInfoSaved();
        if (!isAdJump) {
            if (!AppSettings.getInstance().isGuideShown()) {
                GuideActivity.start(this);
            }
        }
        middleConnectView.setOnConnListener(new ConnStateView.OnConnStateListener() {
            @Override
            public void onConnClick() {
                reportDisconnectClickThenTryConnect("home_click_connect_big");
            }

            @Override
            public void onRippleCycle() {
                // Each ripple cycle of the big view triggers showAd from the parent.
                showAd();
            }
        });
        // The small button uses a different report label ("home_click_connect_small") from the big
        // view, but the same connect flow.
        bottomConnectView.setOnConnBtnListener(() -> onBottomConnectClick());
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initViews() {
        // These views are looked up by hand, not bound like the fields above. All the listed
        // clicks go to onClick.
        drawerLayout = findViewById(R.id.drawer_layout);
        ImageView ivBuy = findViewById(R.id.iv_buy);
        locationText = findViewById(R.id.location);
        locationLogo = findViewById(R.id.location_logo);
        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.location_list).setOnClickListener(this);
        findViewById(R.id.iv_feedback).setOnClickListener(this);
        ivBuy.setOnClickListener(this);
        ivGetPremium.setOnClickListener(this);
        ivSpecialGift.setOnClickListener(this);
        updateConnectionUi();
        // The banner shares adSlot, so its requests use the same token holder as connect ads.
        timeAdBanner = new TimeAdBanner("home", adSlot, this);
        // The consent service is asked first; the form is shown once it says one is owed.
        ConsentManager.getInstance().requestConsent(this, shown -> ConsentManager.getInstance().showFormIfRequired(this, null));
    }

    @Override
    public void putAdValue(AdRequest2 adRequest, String key, Object obj) {
        // onPrepare re-enables the small button. The ad event is posted only when the request
        // bundle holds an init token; otherwise a center toast asks the user to try later.
        dismissDialog();
        onPrepare();
        BaseBundle bundle = adRequest.getBundle();
        if (bundle != null && bundle.containsKey("init_token")) {
            AdNavigator.postAdEvent(adRequest);
        } else {
            ToastUtils.showCenterToast(this, getString(R.string.tips_no_ad_try_later));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dealConnect(String action) {
        // Both "connect" and "disconnect" toggle, so the action follows the current state, not the
        // word sent.
        if (action.equals("connect") || action.equals("disconnect")) {
            toggleConnection(false);
        } else if (action.equals("disconnected") && !isConnectBusy()) {
            // The VPN ended on its own (ClashConnector): the screen's disconnect while it shows
            // connected; once a stop has shown, that disconnect's result screen. Never a connect.
            if (connectState == STATE_CONNECTED) toggleConnection(false); else showAd();
        }
    }

    @Override
    public void putExtra(String key, Object obj) {
        dismissDialog();
        // Replaces any open dialog with a cancelable "loading ads" dialog.
        showDialog(getString(R.string.tips_loading_ads), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFinish(AdModels.SplashAdSource splashAd) {
        // A full-screen ad closed: the main ad may show again (AdManager.showConnectAd).
        AdManager.getInstance().showPending = false;
        // Only a finished splash ad on an ad-jump launch opens the guide, and only if the guide
        // has not been shown yet.
        if (splashAd != null && splashAd.isSplash && !AppSettings.getInstance().isGuideShown()) {
            if (isAdJump) {
                GuideActivity.start(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back button closes an open drawer before it leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // iv_buy opens the upgrade screen (source 4) and logs, feedback opens a dialog fragment
        // tagged "feedback", location_list opens the region list with request code 2, and setting
        // opens settings. Any other id returns without action.
        int id = v.getId();
        if (id != R.id.iv_buy) {
            if (id != R.id.iv_feedback) {
                if (id != R.id.location_list) {
                    if (id != R.id.setting) {
                        return;
                    }
                    ReportManager.getInstance().reportRacing("home", "home_click_menu");
                    startActivity(new Intent(this, SettingActivity.class));
                    return;
                }
                FirebaseTracker.getInstance().logEvent("line_view_click");
                ReportManager.getInstance().reportRacing("home", "home_click_server");
                ColorRegionListV2Activity.startForResult(this, 2);
                return;
            }
            DialogFragmentUtils.showDialog("feedback", this, ColorFeedbackDialog.class);
            return;
        }
        AdNavigator.openUpgradeVip(this, 4);
        FirebaseTracker.getInstance().logEvent("home_ads_click");
        ReportManager.getInstance().reportRacing("home", "home_click_premium");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectIp(ConnectIpEvent event) {
        // Shows the raw connect IP, without the "IP: " prefix that onIpInfoSaved adds, and ignores
        // empty values.
        if (event != null && !StringUtils.isEmpty(event.connectIp)) {
            tvIp.setText(event.connectIp);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.AdPlacement placement) {
        // getAndSet(null) consumes the stored id, so onEvent and onResume handle it once between
        // them, whichever runs first.
        if (adSlot.getToken() != null && adSlot.getToken().equals(placement.groupId) && RewardResultActivity.applyInitToken(placement)) {
            handlePendingAdId(AdManager.getInstance().lastFailReason.getAndSet(null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers results that came back while the activity was not resumed.
        handlePendingAdId(AdManager.getInstance().lastFailReason.getAndSet(null));
    }

    @Override
    public void putBundleValue(String key, Object obj) {
        dismissDialog();
        // Only an Integer equal to 19 counts as a reward watch, because the literal is autoboxed
        // to Integer; a Long 19 or any other value reports an interstitial watch.
        if (Objects.equals(obj, 19)) {
            ReportManager.getInstance().reportRacing(key, "rewardAdWatchSuccess");
        } else {
            ReportManager.getInstance().reportRacing(key, "interAdWatchSuccess");
        }
    }

    /**
     * Offers to switch from a region that is down to the auto region.
     */
    @Override
    protected boolean handleOfflineRegion(RegionList.Region region, Consumer<RegionList.Region> consumer) {
        if (region == null) {
            return false;
        }
        // Only non-auto regions get the dialog. Null and auto regions return false, leaving the
        // decision to the caller.
        if (LineManager.isAutoRegion(region)) {
            return false;
        }
        // The dialog cannot be cancelled by touch or back, so only its three rows close it. The
        // result reaches the consumer later through the row callbacks; true only means the dialog
        // was shown.
        try {
            String format = getString(R.string.server_down_tips_format, region.name, RegionList.Region.getAutoName());
            DialogInterface.OnClickListener positiveCallback = (dialogInterface, i) -> onRegionConfirmed(region, consumer, dialogInterface, i);
            DialogInterface.OnClickListener neutralCallback = (dialogInterface, i) -> acceptRegionAndDismiss(consumer, region, dialogInterface, i);
            DialogInterface.OnCancelListener cancelCallback = dialogInterface -> onDialogCancelled(dialogInterface);
            SpannableString spannableString = new SpannableString(getString(R.string.action_yes_and_format, RegionList.Region.getAutoName()));
            SpannableString spannableString2 = new SpannableString(getString(R.string.action_no_and_format, region.name));
            SpannableString spannableString3 = new SpannableString(getString(R.string.cancel));
            // Each option is colored over its whole length: blue for switching to auto, dark gray
            // for keeping the region, red for cancel.
            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString2.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spannableString2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString3.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            BaseQuickAdapter adapter = new SimpleTextAdapter(Gravity.END | Gravity.CENTER_VERTICAL);
            adapter.setNewData(Arrays.asList(new CharSequence[]{spannableString, spannableString2, spannableString3}));
            MaterialDialog materialDialog = new MaterialDialog.Builder(this).title(R.string.app_name)
                    .content(format)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .adapter(adapter, new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
                    .build();
            adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onServerDialogItemClick(positiveCallback, materialDialog, neutralCallback, cancelCallback, baseQuickAdapter, view, i));
            materialDialog.show();
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        ConnBtnView connBtnView = bottomConnectView;
        // Guarded because the bound button field may be null when this runs.
        if (connBtnView != null) {
            connBtnView.enableClick();
        }
    }

    @Override
    protected void onRegionUnavailable(RegionList.Region region) {
        if (region == null) {
            return;
        }
        // After the toast, a simulated click on the buy icon runs onClick's premium branch,
        // opening the upgrade screen with its reports.
        ToastUtils.showToast(region.name + ": " + getString(R.string.premuium_server_tip));
        View findViewById = findViewById(R.id.iv_buy);
        if (findViewById != null) {
            findViewById.performClick();
        }
    }

    // Static bridge that runs onRegisterError and rethrows anything it throws as unchecked through
    // rethrow.
    public static void handleRegisterError(ColorMainActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onRegisterError(errorInfo);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    protected FrameLayout getBannerContainer() {
        return mHomeBanner;
    }

    @Override
    protected void onVisibilityChanged() {
        super.onVisibilityChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public int getRequestType() {
        return 1;
    }

    @Override
    public HandlerProvider getHost() {
        // The activity itself serves as the handler host for the ad code.
        return this;
    }

    @Override
    protected void showErrorAd() {
        // Each of the three result hooks opens a separate screen: failure here, success and
        // disconnect below.
        ConnectFailedActivity.start(this,3);
    }

    @Override
    protected void showConnectedAd() {
        ConnectSucceedActivity.start(this);
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
    }

    @Override
    protected void showIdleAd() {
        DisconnectActivity.start(this);
    }

    @Override
    protected void onRegionReady(RegionList.Region region) {
        super.onRegionReady(region);
    }

    @Override
    protected void onConnectFailed() {
        // A failed connect reruns the toggle without the VPN-mode report.
        toggleConnection(false);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the
        // unchecked cast. The original throwable is thrown unchanged, and no value is ever
        // returned.
        throw (T) thrown;
    }
}
