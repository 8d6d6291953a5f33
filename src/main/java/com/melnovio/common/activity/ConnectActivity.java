/*
 * Base screen for a VPN client that takes a user's connect request through to the VPN manager and
 * reacts to the bus events that result. A connect request restores saved connection info and
 * checks the busy state and region access. It then either fetches the region list first or goes
 * straight to startConnect, which may wait on createSingle and an ad delay before it picks a
 * region and calls VpnManager.connect. Each attempt owns a CancellationSignal: starting a new one
 * cancels the old one, and every asynchronous step checks it, so stale callbacks stop. Bus
 * handlers for progress, connected, stop and error events keep connectState, the connected flag
 * and the subclass UI hooks in step, while a one-second handler loop runs a countdown that
 * prepares an ad near its end.
 */
package com.melnovio.common.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;

import butterknife.ButterKnife;

import account.ResetEvent;
import account.SessionEvents;
import account.SessionManager;

import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.StringUtils;
import com.tordevio.core.util.ToastUtils;
import com.dralarex.shadowsocks.Constants;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels.AdSourceEntry;
import com.melnovio.common.ad.AdModels.AdSourceNamed;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.EvalConfigManager;
import com.melnovio.common.api.HttpClientHolder;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.config.AppEvents;
import com.melnovio.common.app.AppInitializer;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.app.ShareManager;
import com.melnovio.common.app.entity.IpInfo;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.component.ConnectStatusSerivce;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.INotifyInterface;
import com.melnovio.common.connect.vpn.VpnEvents;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.overwrite.OverwriteHelper;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.LocalVipNotifier;
import com.melnovio.common.utils.NotificationUtils;

import error.ErrorInfo;
import error.OnError;
import app.executor.ExecutorUtils;
import region.RegionEvents;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses supply the layout, views, connection UI and ad hooks; most protected hooks here are
 * empty, so a subclass overrides only what it shows.
 */
public abstract class ConnectActivity extends BaseActivity {

    /**
     * Message code for handler2's one-second countdown loop.
     */
    private static final int MSG_TICK = 100;

    protected boolean connected = false; // 是否已经连接 Vpn
    /**
     * Set when a connect or region switch starts from this screen; onConnected runs the
     * post-connect network check only when it is set, and showAd shows nothing without it.
     */
    protected boolean isConnectRequested = false;
    /**
     * True between a region switch and the reconnect it triggers; reconnect and connectVpn clear
     * it, and showAd shows nothing while it is set.
     */
    protected boolean regionChanged = false;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;

    /**
     * Holds one of the STATE_ constants; STATE_CONNECTING makes isConnectBusy true, which blocks
     * new connects and location changes.
     */
    protected int connectState = STATE_DISCONNECTED;

    /**
     * Binder proxy to ConnectStatusSerivce set by serviceConnection; it is null before binding and
     * after the service disconnects, so callers check it first.
     */
    protected INotifyInterface connectionService;
    /**
     * Set when a connect has to wait for the region list; onRegionsFetched continues the connect
     * only when it is set.
     */
    private boolean pendingConnect = false;
    /**
     * Set by onPause; onResume reconsiders the home banner only after the screen has been paused
     * at least once.
     */
    private boolean paused = false;
    /**
     * Set by onError so that showAd picks the error ad; cleared by onResume, onNoUpgrade and
     * whenever showAd declines.
     */
    protected boolean errorOccurred = false;
    private CommonAlertDialog waitDialog;
    /**
     * Countdown driven by tickCountdown; totalSeconds is the divisor for the progress fraction,
     * and a zero total leaves the progress at 0.
     */
    protected long remainingSeconds = 0;
    protected long totalSeconds = 0;
    /**
     * Signal of the attempt in progress; newCancellationSignal replaces it, and isCurrentSignal
     * compares against it by identity.
     */
    private CancellationSignal currentSignal;

    /**
     * Runs once per second from handler2 and does nothing at zero, so the count never goes
     * negative; onCountdownTick sees the value after the decrement.
     */
    private void tickCountdown() {
        if (remainingSeconds <= 0) {
            return;
        }
        remainingSeconds -= 1;
        onCountdownTick();
        // Trace: a count of 2 becomes 1 here, so user info is refreshed once, one tick before the
        // end; the next tick takes the count to 0, and later ticks return early.
        if (remainingSeconds == 1) {
            SessionManager.getInstance().refreshUserInfo().subscribe();
        }
    }

    /**
     * Called from onCountdownTick when 1 or 0 seconds are left; it prepares an ad only if the VPN
     * is prepared and the user is not expired at this moment.
     */
    private void maybeShowAd() {
        if (ConnectManager.getInstance().isVpnPrepared() && !SessionManager.getInstance().isUserExpiredNow()) {
            prepareAd();
        }
    }


    /**
     * Starts a new attempt by cancelling the previous signal and making the new one current, so
     * every callback that holds the old signal fails isCurrentSignal. The wait dialog and
     * cancelConnecting call it and discard the result, only to end the running attempt.
     */
    private CancellationSignal newCancellationSignal() {
        CancellationSignal signal = new CancellationSignal();
        // Cancel and replace happen under the activity's monitor, so two starts cannot both leave
        // their own signal current.
        synchronized (this) {
            if (currentSignal != null) {
                currentSignal.cancel();
            }
            currentSignal = signal;
        }
        return signal;
    }

    /**
     * Runs TikAvailable's HTTP check after a connect and records the result; it returns early if
     * the VPN is no longer connected.
     */
    private void checkNetAfterConnect() {
        if (!VpnManager.getInstance().getState().isConnected()) {
            return;
        }
        // This local connectState holds a connection id, not a STATE_ value. It is captured so the
        // supplier returns the live reqConnectionInfo only while the same connection is up; after
        // a reconnect it returns a throwaway object, so a late result cannot mark the newer
        // connection.
        final int connectState = VpnManager.getInstance().getState().getConnectionId();
        ReqConnectionInfo info = new ReqConnectionInfo();
        Supplier<ReqConnectionInfo> supplier = () -> connectState == VpnManager.getInstance().getState().getConnectionId() ? ConnectManager.getInstance().reqConnectionInfo : info;
        TikAvailable.get().checkAfterConnected(supplier, rst -> {

            // Uploads only while the ad tracker still holds data for this attempt; a failure in
            // collectStats is only printed, so the report is still sent.
            if (ReportManager.getInstance().getAdTracker().isNotEmpty()) {
                try {
                    VpnManager.getInstance().getState().collectStats();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                ReportManager.getInstance().getAdTracker().setHttpCheckResult(rst.statusCode, rst.msg, rst.ttfb, rst.contentLength, rst.checkHttpElapsedMs).build().send();
            } else {
                LogUtils.w("check net is too low to upload!!! user is reconnect a new line");
            }
            // Status 0 puts the current line on the HTTP exclude list; below, only status 1 counts
            // as http_success.
            if (rst.statusCode == 0) {
                GOAvailable.Companion.getShared().setHttpExclueLines(ConnectManager.getInstance().getConnectInfo().getLineId());
                LogUtils.e("connectStatus>>>>>" + rst.statusCode);
            }
            ReqConnectionInfo connectionInfo = supplier.get();
            if (connectionInfo != null) {
                connectionInfo.http_success = (rst.statusCode == 1);
            }
            ConnectManager.getInstance().saveConnectionInfo();
            LogUtils.i("checkNetAfterConnected " + rst);
        });
    }

    /**
     * Built once and reused; it is shown when a connect is requested while another attempt is
     * still connecting. The right button only closes it, and the left button aborts the running
     * attempt.
     */
    private void showWaitDialog() {
        LogUtils.i("showWaitDialog");
        if (waitDialog == null) {
            waitDialog = new CommonAlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setContent(R.string.waiting_tips)
                    .setRightButton(R.string.wait_text, (d, w) -> d.dismiss())
                    .setLeftButton(R.string.wait_disconnect, (d, w) -> {
                        // The running attempt's signal is invalidated before the disconnect, so
                        // its pending steps stop instead of calling VpnManager.connect later.
                        newCancellationSignal();
                        setConnectState(STATE_DISCONNECTED);
                        prepareAd();
                        VpnManager.getInstance().disconnect();
                        LogUtils.i("startConnect and show cancelConnect");
                        d.dismiss();
                    })
                    .create();
        }
        waitDialog.show();
    }

    /**
     * Queues the next tick one second out; handler2 queues again after every tick, so the single
     * call in initServices starts a loop that runs until onDestroy removes the message.
     */
    private void scheduleTick() {
        handler2.sendEmptyMessageDelayed(MSG_TICK, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Progress is seconds divided by totalSeconds, so 90 of 360 gives 0.25; a zero total or
     * negative seconds gives 0.
     */
    private void updateProgress(long seconds, long totalSeconds) {
        float progress = 0f;
        if (totalSeconds > 0 && seconds >= 0) {
            progress = (float) seconds / (float) totalSeconds;
        }
        setProgressText(AppUtils.formatSecondsToHms(seconds), progress);
    }

    /**
     * True only for the live attempt: a null, cancelled or superseded signal fails, and every
     * asynchronous step checks this before it acts.
     */
    private boolean isCurrentSignal(CancellationSignal signal) {
        return signal != null && !signal.isCanceled() && currentSignal == signal;
    }

    /**
     * Entry point for user connects; with delay true, region fetching or connecting also waits for
     * createSingle to finish.
     */
    private void connect(boolean delay) {
        // Restores the last saved connection info from prefs and reports it before the new attempt
        // starts; an empty value leaves reqConnectionInfo untouched, and a null parse result is
        // stored but not reported.
        String saveConnectJsonInfo = ((String) PrefsUtils.getValue(BaseApp.getAppContext2(), "connect_info_key", ""));
        if (!StringUtils.isEmpty(saveConnectJsonInfo)) {
            ReqConnectionInfo connectionInfo = JsonUtils.fromJsonString(saveConnectJsonInfo, ReqConnectionInfo.class);
            ConnectManager.getInstance().reqConnectionInfo = connectionInfo;
            if (connectionInfo != null) {
                ConnectManager.getInstance().reportConnectState();
            }
        }
        // A second request while connecting opens the wait dialog instead of starting another
        // attempt.
        if (isConnectBusy()) {
            showWaitDialog();
            LogUtils.w("is Connecting and show waitDialog");
            return;
        }
        RegionList.Region currentRegion = LineManager.getInstance().getUsableRegion();
        // A null region skips this check; selectRegion later falls back to the default region.
        if (currentRegion != null && !LineManager.getInstance().isRegionAccessible(currentRegion)) {
            onRegionUnavailable(currentRegion);
            return;
        }
        // The signal is created only after the guards pass, so a rejected request does not cancel
        // the attempt that is running.
        final CancellationSignal signal = newCancellationSignal();
        // The attempt's start readies its result screen's native (see isAdLoaded), for an attempt
        // that fails before startConnect too; with startConnect's, a failed load is loaded again.
        AdManager.getInstance().closeConnectResultAd();
        AdManager.getInstance().loadConnectResultAd();
        // Calling onProcess directly sets STATE_CONNECTING, so from here on isConnectBusy blocks
        // further requests.
        onProcess(new VpnEvents.MessageEvent(getString(R.string.traning)));
        ReportManager.getInstance().getAdTracker().resetConnect();
        ReportManager.getInstance().getRacingBuilder().start().setEvent("connectStart").build().send();
        // Without a region list, only an auto region connects directly; any other region fetches
        // the list first, and onRegionsFetched continues through pendingConnect. With delay, the
        // fetch waits for createSingle and is skipped if the attempt was superseded in the
        // meantime.
        if (!LineManager.getInstance().hasRegionList() && (currentRegion == null || !currentRegion.isAuto())) {
            pendingConnect = true;
            if (delay) {
                subscribeSingle(createSingle().doFinally(() -> fetchRegionsIfCurrent(signal)));
            } else {
                fetchRegions(signal);
            }
            return;
        }
        LogUtils.i("goToConnect");
        isConnectRequested = true;
        startConnect(signal, delay);
    }

    /**
     * Runs from doFinally, so it fires whether createSingle succeeds or fails; a superseded
     * attempt fetches nothing.
     */
    private void fetchRegionsIfCurrent(CancellationSignal signal) throws Exception {
        if (!isCurrentSignal(signal)) {
            return;
        }
        fetchRegions(signal);
    }

    /**
     * The result and the error both arrive on the main thread, bound to this activity's lifecycle,
     * and both handlers drop the results of a superseded attempt.
     */
    private void fetchRegions(CancellationSignal signal) {
        LineManager.getInstance().fetchLinesQuiet().as(RxLife.asOnMain(this))
                .subscribe(o -> onRegionsFetched(signal, o), (OnError) errorInfo -> onRegionsError(signal, errorInfo));
    }

    // With a loaded ad, waits 4 s first and then at most 6 s for the latch; otherwise at most 10 s.
    private void startConnect(CancellationSignal signal, boolean delay) {
        // The latch counts down when createSingle finishes, on success or on error; without delay
        // it is null and there is no wait.
        final CountDownLatch latch = delay ? new CountDownLatch(1) : null;
        if (delay) {
            subscribeSingle(createSingle().doFinally(latch::countDown));
        }
        if (isAdLoaded()) {
            handler.postDelayed(() -> connectAfterDelay(signal, latch), 4000L);
        } else {
            // With delay false the latch is null, so the region is selected at once.
            connectAfterLatch(signal, latch, 10_000L);
        }
    }


    /**
     * Waits for the rest of the time after the 4 s delay: 4 s plus 6 s makes at most 10 s, the
     * same as the path without an ad.
     */
    private void connectAfterDelay(CancellationSignal signal, CountDownLatch latch) {
        connectAfterLatch(signal, latch, 6000);
    }

    /**
     * If the latch is still open, it is awaited on an io thread and the region is selected in
     * doFinally, so a timeout, an error or an early count-down all reach the same connect step;
     * the await result is discarded.
     */
    private void connectAfterLatch(CancellationSignal signal, CountDownLatch latch, long awaitTimeout) {
        if (!isCurrentSignal(signal)) {
            return;
        }
        if (latch != null && latch.getCount() > 0) {
            subscribeObservable(Observable.fromCallable(() -> {
                // Checked again because the count may have dropped between the outer check and
                // this run on the io thread.
                if (latch.getCount() <= 0) {
                    return false;
                }
                return latch.await(awaitTimeout, TimeUnit.MILLISECONDS);
            }).onErrorReturnItem(false).compose(OverwriteHelper.getTransformer()).doFinally(() -> selectRegionIfCurrent(signal)));
            return;
        }
        selectRegionAndConnect(signal);
    }

    /**
     * Delegates; selectRegionAndConnect does the current-signal check.
     */
    private void selectRegionIfCurrent(CancellationSignal signal) throws Exception {
        selectRegionAndConnect(signal);
    }

    private void selectRegionAndConnect(CancellationSignal signal) {
        if (!isCurrentSignal(signal)) {
            return;
        }
        // selectRegion may end the attempt instead of calling back, for an inaccessible or offline
        // region.
        selectRegion(region -> connectToRegion(signal, region));
    }

    private void connectToRegion(CancellationSignal signal, RegionList.Region region) {
        // Checked again because the callback may run later, through handleOfflineRegion.
        if (!isCurrentSignal(signal)) {
            return;
        }
        VpnManager.getInstance().connect(region, this, signal);
    }

    /**
     * Used after a location change: clears regionChanged, marks the screen connecting and starts
     * an attempt without delay through connectDirect.
     */
    private void reconnect() {
        regionChanged = false;
        onProcess(new VpnEvents.MessageEvent(getString(R.string.traning)));
        connectDirect();
    }

    /**
     * Reconnects after a region switch, skipping region selection and the ad and latch wait; the
     * fresh signal also cancels the old attempt. It runs on a background thread when called from
     * reconnectAfterDelay.
     */
    private void connectVpn() {
        regionChanged = false;
        final CancellationSignal signal = newCancellationSignal();
        RegionList.Region region = LineManager.getInstance().getUsableRegion();
        VpnManager.getInstance().connect(region, this, signal);
    }

    /**
     * Subscribes on io and observes on the main thread, bound to this activity's lifecycle;
     * emitted values are ignored, and the chained operators such as doFinally do the work.
     */
    private void subscribeObservable(Observable<?> observable) {
        observable.subscribeOn(Schedulers.io()).as(RxLife.asOnMain(this)).subscribe();
    }

    /**
     * Same as subscribeObservable, for a Single.
     */
    private void subscribeSingle(Single<?> single) {
        single.subscribeOn(Schedulers.io()).as(RxLife.asOnMain(this)).subscribe();
    }

    protected abstract void initViews();

    /**
     * Called once from onCreate after initViews. It binds the status service, shows ad placements
     * in containers that subclasses supply (null by default), hands this activity to VpnManager
     * and starts the tick loop.
     */
    protected void initServices() {
        bindService(new Intent(this, ConnectStatusSerivce.class), serviceConnection, Context.BIND_AUTO_CREATE);
        AdManager.getInstance().showMainAdView(this, getSplashContainer());
        AdManager.getInstance().showHomeBannerView(this, getBannerContainer());
        AdManager.getInstance().showRewardView(this, null);
        // The gift view is offered only if today's video exchange has not been used yet.
        if (!SessionManager.getInstance().getUserInfoOrEmpty().today_video_exchanged) {
            AdManager.getInstance().showTodayGiftView(this, null);
        }
        VpnManager.getInstance().setActivity(this);
        AppSettings.getInstance().checkNotifications(ConnectActivity.this);
        AppInitializer.getInstance().init();
        SessionManager.getInstance().refreshSession();
        LocalVipNotifier.getInstance().initNotification();
        AppSettings.getInstance().setLaunchShowAd(true);
        scheduleTick();
    }

    /**
     * Bound in initServices and unbound in onDestroy; on connect, the proxy is also handed to
     * ConnectManager.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectActivity.this.connectionService = INotifyInterface.Stub.asInterface(service);
            if (ConnectActivity.this.connectionService != null) {
                ConnectManager.getInstance().bindService(connectionService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConnectActivity.this.connectionService = null;
        }
    };

    protected abstract void updateConnectionUi();

    @MainThread
    protected void onRegionChanged(@Nullable RegionList.Region region) {
        LineManager.getInstance().setSelectedRegion(region);
        updateConnectionUi();
    }

    /**
     * Shows an ad only when all of these hold: the user is not expired, the screen is resumed, ads
     * are enabled, a connect was requested and no region switch is pending. The subclass hook is
     * picked by state (connected, then error, then idle) before the connect ad is shown and its
     * result returned; otherwise errorOccurred and showPending are cleared and false is returned.
     */
    protected boolean showAd() {
        LogUtils.i("showAd");
        if (!SessionManager.getInstance().isUserExpiredNow()
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && AppSettings.getInstance().isShowAd()
                && isConnectRequested && !regionChanged) {
            if (connected) {
                showConnectedAd();
            } else if (errorOccurred) {
                showErrorAd();
            } else {
                showIdleAd();
            }
            return AdManager.getInstance().showConnectAd(true);
        }
        errorOccurred = false;
        AdManager.getInstance().showPending = false;
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProcess(VpnEvents.MessageEvent event) {
        LogUtils.i("onProcess ==>  " + event.message);
        dismissDialog();
        setConnectState(STATE_CONNECTING);
    }


    protected boolean isConnectBusy() {
        return connectState == STATE_CONNECTING;
    }

    protected boolean isRegionAvailable(RegionList.Region region) {
        return LineManager.getInstance().isRegionAccessible(region);
    }

    protected void onRegionUnavailable(RegionList.Region region) {
    }

    protected void onPrepare() {
    }

    /**
     * Default handling for a result from the connect-failed screen: a connect that waits for
     * createSingle.
     */
    protected void onConnectFailed() {
        connectWithDelay();
    }

    /**
     * The Single that delayed connects wait on; its end, whether success or error, counts down the
     * latch.
     */
    protected Single<Boolean> createSingle() {
        return HttpClientHolder.getInstance(this).observeLogout();
    }

    protected FrameLayout getBannerContainer() {
        return null;
    }

    protected FrameLayout getSplashContainer() {
        return null;
    }

    protected boolean isAdLoaded() {
        // A connect's or disconnect's start also readies the native of its result screen: the one
        // the last result screen showed is released (and the next loaded), a failed load retried.
        AdManager.getInstance().closeConnectResultAd();
        AdManager.getInstance().loadConnectResultAd();
        // True only when isActive() holds and AdManager allows preloading; startConnect then waits
        // 4 s before connecting.
        return isActive() && AdManager.getInstance().canPreloadAd();
    }

    protected abstract void showConnectedAd();

    protected void showIdleAd() {
    }


    /**
     * Reacts to region-list and region-switch events and does nothing unless connected; while
     * busy, it shows a toast only. Otherwise it marks the switch, redraws and reconnects after 1.5
     * s through reconnectAfterDelay.
     */
    protected void connectOrReconnect() {
        if (!connected) {
            return;
        }
        if (isConnectBusy()) {
            ToastUtils.showCenterToast(this, getResources().getText(R.string.connect_tip));
            return;
        }
        ReportManager.getInstance().getAdTracker().resetConnect().markRegionSwitch();
        regionChanged = true;
        updateConnectionUi();
        isConnectRequested = true;
        if (connected || SessionManager.getInstance().isUserExpiredNow() || SessionManager.getInstance().hasActiveAdsReward()) {
            reconnectAfterDelay();
        } else {
            RegionList.Region region = LineManager.getInstance().getCurrentRegion();
            onRegionReady(region);
        }
    }

    /**
     * The ad is prepared first, then connectVpn runs on a background thread 1.5 s later.
     */
    protected void reconnectAfterDelay() {
        prepareAd();
        ExecutorUtils.postDelayedBackground(this::connectVpn, 1500L);
    }

    protected void showErrorAd() {
    }

    protected void setProgressText(String text, float progress) {
    }

    /**
     * Waits for createSingle before connecting; see connect.
     */
    protected void connectWithDelay() {
        connect(true);
    }

    /**
     * Connects without waiting for createSingle; the reconnect button of the system-error dialog
     * uses it.
     */
    protected void connectNow() {
        connect(false);
    }

    protected void onRegionReady(RegionList.Region region) {
    }

    /**
     * Resolves the region to connect to and passes it to callback, or ends the attempt. A fixed,
     * non-auto region must be accessible or the attempt is cancelled; an offline one goes to
     * handleOfflineRegion, whose default false shows an init error. A null region falls back to
     * the default, stored through onRegionChanged, and an auto region goes straight through.
     */
    protected void selectRegion(Consumer<RegionList.Region> callback) {
        RegionList.Region region = LineManager.getInstance().getCurrentRegion();
        if (region != null && !region.isAuto()) {
            if (!LineManager.getInstance().isRegionAccessible(region)) {
                onRegionUnavailable(region);
                cancelConnecting();
                return;
            }
            if (region.isOffline) {
                if (!handleOfflineRegion(region, callback)) {
                    // The posted ErrorEvent reaches onError, which sets STATE_DISCONNECTED and
                    // counts a failed result.
                    showInitError("The region is not found,change or select Smart location","not available in your current region");
                }
                return;
            }
        }
        if (region == null) {
            onRegionChanged(LineManager.getInstance().getDefaultRegion());
            // Read again so callback gets the region LineManager reports after the default was
            // stored.
            region = LineManager.getInstance().getCurrentRegion();
        }
        callback.accept(region);
    }

    /**
     * Returning true means the subclass took over the offline region and may call callback later;
     * false makes selectRegion show an error.
     */
    protected boolean handleOfflineRegion(RegionList.Region region, Consumer<RegionList.Region> callback) {
        return false;
    }


    protected void showInitError(String message, String errorDetail) {
        ToastUtils.showToast(message);
        EventBus.getDefault().post(new VpnEvents.ErrorEvent("Init", message, new Exception(errorDetail)));
    }

    /**
     * Acts only while connecting. The ResultEvent sets the state back to disconnected through
     * onRequestCancel, the VPN is disconnected, and the signal is replaced so pending steps stop.
     */
    protected void cancelConnecting() {
        if (isConnectBusy()) {
            EventBus.getDefault().post(new VpnEvents.ResultEvent());
            VpnManager.getInstance().disconnect();
            newCancellationSignal();
        }
    }

    /**
     * Runs after each decrement; it tries to prepare an ad only on the ticks that reach 1 and 0.
     */
    protected void onCountdownTick() {
        updateProgress(remainingSeconds, totalSeconds);
        if (remainingSeconds <= 1L) {
            maybeShowAd();
        }
    }


    /**
     * The success toast appears only if the wait dialog was showing, that is, after the user asked
     * to connect while another attempt was busy.
     */
    protected void dismissWaitDialog(boolean success) {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            if (success) {
                ToastUtils.showToast(getString(R.string.wait_but_success));
            }
        }
    }

    protected void onIpInfoSaved() {
    }

    protected void acceptReward() {
    }

    protected void prepareAd() {

    }

    protected void onNoUpgrade() {
        LogUtils.i("checkShowUpgrade false showAd ");
        showAd();
        // Cleared after showAd, so showAd can still pick the error ad.
        errorOccurred = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10:
                LogUtils.i("onActivityResult ==> SS_REQUEST_CODE_CONNECT resultCode = " + resultCode);
                // Codes 10, 3 and 2 are the VPN consent, connect-failed and change-location requests
                // named in the logs.
                if (resultCode == RESULT_OK) {
                    // Consent was granted, so VpnManager continues the pending start.
                    VpnManager.getInstance().agreeAndStart();
                    ReportManager.getInstance().getDeviceApi().reportVpnAuth(0, 10);
                } else {
                    ToastUtils.showToast(R.string.vpn_permission_denied);
                    // A denial goes through onError like any connect failure and ends the
                    // connecting state.
                    onError(new VpnEvents.ErrorEvent("cancel agreeVpnAgreement resultCode = " + resultCode));
                    ReportManager.getInstance().getDeviceApi().reportVpnAuth(0, 20);
                }
                break;
            case 3:
                LogUtils.i("onActivityResult ==> SS_REQUEST_CODE_CONNECT_FAILED resultCode = " + resultCode);
                if (resultCode == RESULT_OK) {
                    onConnectFailed();
                }
                break;

            case 2: {
                LogUtils.i("onActivityResult ==> SS_REQUEST_CODE_CHANGE_LOCATION resultCode = " + resultCode);
                if (resultCode == RESULT_OK) {
                    // While connecting, the location change is refused with a toast and nothing
                    // else changes.
                    if (isConnectBusy()) {
                        ToastUtils.showCenterToast(this, getResources().getText(R.string.connect_tip));
                        return;
                    }
                    ReportManager.getInstance().getAdTracker().resetConnect().markRegionSwitch();
                    regionChanged = true;
                    updateConnectionUi();
                    isConnectRequested = true;
                    RegionList.Region region = LineManager.getInstance().getCurrentRegion();
                    if (region == null) {
                        region = LineManager.getInstance().getDefaultRegion();
                    }
                    // An accessible region reconnects at once, or after 1.5 s when already
                    // connected so the ad can be prepared first; an inaccessible one is handed to
                    // onRegionReady.
                    if (isRegionAvailable(region)) {
                        long delay = 0L;
                        if (connected) {
                            prepareAd();
                            delay = 1500L;
                        }
                        Runnable action = this::reconnect;
                        if (delay <= 0L) {
                            action.run();
                        } else {
                            ExecutorUtils.postDelayedBackground(action, delay);
                        }
                    } else {
                        if (connected) {
                            prepareAd();
                        }
                        onRegionReady(region);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.i("moveTaskToBack");
        moveTaskToBack(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnected(VpnEvents.ConnectedEvent event) {
        HttpClientHolder.getInstance(this).stopHostChecks();
        connected = true;
        ConnectManager.getInstance().reportPending = true;
        if (isConnectRequested) {
            LogUtils.i("onConnected ==> duration : " +
                    ReportManager.getInstance().getAdTracker().duration);
            ShareManager.getInstance().addConnectResult(true);
            checkNetAfterConnect();
        }
        ConnectManager.getInstance().setVpnFlag(connected);
        updateConnectionUi();
        dismissWaitDialog(true);
        dismissDialog();
        setConnectState(STATE_CONNECTED);
        // Connect time in epoch milliseconds.
        PrefsUtils.putGlobalValue("KEY_CONNECT_TIME", System.currentTimeMillis());
        // Tells the status service the name of the selected line; a failed remote call is only
        // printed.
        if (connectionService != null) {
            try {
                connectionService.notifyProfile(LineManager.getInstance().getSelectedName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An attempt without createSingle's wait, using a fresh signal; it still has the ad delay and
     * region selection, but skips connect's guards and region-list fetch.
     */
    protected void connectDirect() {
        startConnect(newCancellationSignal(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RegionEvents.RegionListUpdateEvent event) {
        onRegionUpdated();
        connectOrReconnect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RegionEvents.RegionSwitchEvent event) {
        connectOrReconnect();
    }

    protected void onRegionUpdated() {
    }

    @androidx.annotation.CallSuper
    protected void setConnectState(int state) {
        connectState = state;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadFail(AdSourceNamed event) {
        if ("home_banner".equalsIgnoreCase(event.placement)) {
            LogUtils.e("HomeBanner remove");
            getBannerContainer().removeAllViews();
            onBannerRemoved();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToApp(AppEvents.BackToApp event) {
        SessionManager.getInstance().refreshUserInfo().subscribe();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestCancel(VpnEvents.ResultEvent event) {
        setConnectState(STATE_DISCONNECTED);
    }

    protected void onBannerRemoved() {
    }

    protected void onBannerLoaded() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadSuccess(AdSourceEntry event) {
        if ("home_banner".equalsIgnoreCase(event.placement)
                && AdManager.getInstance().showHomeBanner()) {
            onBannerLoaded();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnProcess(VpnEvents.StateChangedEvent event) {
        LogUtils.i("onVpnProcess ==>  " + event.state);
        int state = event.state;
        if (state == Constants.State.SYSTEM_ERROR) {
            LogUtils.i("show system error dialog  ");
            AppSettings.getInstance().onSystemError();
            new CommonAlertDialog.Builder(this).setTitle(R.string.app_name).setContent(R.string.error_reconnect_tips)
                    .setLeftButton(R.string.cancel, ConnectActivity::onDismissClick)
                    .setRightButton(R.string.reconnect, this::onReconnectClick).create().show();
        } else if (state == Constants.State.SSW_TIME_OUT) {
            ToastUtils.showToast("vpn timeout, please reconnect ");
        }
        if (!ConnectManager.getInstance().isVpnPrepared() && StringUtils.isEmpty(AppSettings.getInstance().getIpInfo().getIp())) {
            ApiService.getInstance().getIpInfo().as(RxLife.asOnMain(this))
                    .subscribe(this::onIpInfo, (OnError) ConnectActivity::ignoreError);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(VpnEvents.ErrorEvent event) {
        LogUtils.i("onError ==> " + event.message);
        ReportManager.getInstance().getUserApi().reportConnectError(LineManager.getInstance().getVpnMode().getName(), event.message);
        ReportManager.getInstance().getAdTracker().error(event.message).build().send();
        ShareManager.getInstance().addConnectResult(false);
        dismissDialog();
        setConnectState(STATE_DISCONNECTED);
        errorOccurred = true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeaveApp(AppEvents.LeaveApp event) {
        if (AdManager.getInstance().isSkipAd() && getSplashContainer() != null) {
            getSplashContainer().removeAllViews();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdate(ResetEvent event) {
        LogUtils.i("onUserUpdate");
        updateConnectionUi();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisConnected(VpnEvents.StopEvent event) {

        if (connected && !regionChanged) {
            connected = false;
        } else {
            connected = false;
        }
        ConnectManager.getInstance().setVpnFlag(connected);
        updateConnectionUi();
        LogUtils.i("onDisConnected => ");
        dismissDialog();
        setConnectState(STATE_DISCONNECTED);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(SessionEvents.LoginEvent event) {
        LogUtils.i("onLoginSuccess");
        updateConnectionUi();
        VpnManager.getInstance().stopAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOut(SessionEvents.LogoutEvent event) {
        LogUtils.i("onLoginOut");
        updateConnectionUi();
        VpnManager.getInstance().stopAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        VpnManager.getInstance().bindAllServices();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (AdManager.getInstance().isSkipAd() && keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A user who is not logged in has every VPN connection stopped on resume.
        if (!SessionManager.getInstance().isLoggedIn()) {
            VpnManager.getInstance().stopAll();
        }
        EvalConfigManager.refreshIfNeeded();
        // User info is refreshed at most once per 30 minutes: 30 * 60 * 1000 = 1,800,000 ms since
        // the stored session start, which is reset here.
        if (System.currentTimeMillis() - SessionManager.getInstance().getSessionStartMillis() > 30 * 60 * 1000) {
            SessionManager.getInstance().setSessionStartMillis(System.currentTimeMillis());
            SessionManager.getInstance().refreshUserInfo().subscribe();
        }
        // The home banner is rebuilt only after a pause, when it has expired and no replacement is
        // ready, and only within the native-ad time window and the click limit.
        if (paused && AdManager.getInstance().isHomeBannerExpired() && !AdManager.getInstance().isHomeBannerReady()) {
            LogUtils.e("isInitHomeBanner");
            if (AdManager.getInstance().canShowNativeAd(ServerTimeUtils.currentTimeMillis()) && !AdManager.getInstance().isOverClickLimit()) {
                AdManager.getInstance().recycleHomeBanner();
                AdManager.getInstance().resumeHomeBanner();
            }
        }
        AppSettings.getInstance().checkNotifications(this);
        // Resuming clears the error flag, so an old error does not pick the error ad.
        errorOccurred = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
        initServices();
        NotificationUtils.requestNotificationPermission(this);
    }

    @Override
    protected void onDestroy() {
        VpnManager.getInstance().unbindAndClear();
        AdManager.getInstance().destroyMainAd();
        AdManager.getInstance().destroyHomeBannerAd();
        LogHelper.flushLog();
        handler2.removeMessages(MSG_TICK);
        AdManager.getInstance().destroyRewardAd();
        AdManager.getInstance().destroyTodayGiftAd();
        LocalVipNotifier.getInstance().cancelNotification();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Made without a Looper argument, so it uses the looper of the thread that builds the
     * activity. A failing tick is only printed and the next tick is still queued, so one failure
     * does not stop the loop.
     */
    private final Handler handler2 = new Handler(msg -> {
        if (msg.what == MSG_TICK) {
            try {
                tickCountdown();
            } catch (final Throwable ignored) {
                ignored.printStackTrace();
            }
            scheduleTick();
            return true;
        }
        return false;
    });

    private static void onDismissClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Reconnect from the system-error dialog does not wait for createSingle.
     */
    private void onReconnectClick(DialogInterface dialog, int which) {
        LogUtils.i("click reconnect");
        connectNow();
        dialog.dismiss();
    }

    /**
     * A null result is dropped; otherwise the info is stored before the subclass hook runs.
     */
    private void onIpInfo(IpInfo ipInfo) throws Exception {
        if (ipInfo != null) {
            AppSettings.getInstance().applyIpInfo(ipInfo);
            onIpInfoSaved();
        }
    }

    /**
     * A UI refresh failure is only printed, so it cannot stop the connect; the signal is checked
     * again after the refresh, before connecting.
     */
    private void onRegionsFetched(CancellationSignal signal, Object o) throws Exception {
        if (!isCurrentSignal(signal)) {
            return;
        }
        try {
            updateConnectionUi();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (pendingConnect && isCurrentSignal(signal)) {
            ReportManager.getInstance().getAdTracker().markRegionsLoaded();
            isConnectRequested = true;
            selectRegionAndConnect(signal);
        }
    }

    /**
     * A null message falls back to a fixed text; the posted ErrorEvent reaches onError, which ends
     * the connecting state.
     */
    private void onRegionsError(CancellationSignal signal, ErrorInfo errorInfo) throws Exception {
        if (!isCurrentSignal(signal)) {
            return;
        }
        HttpClientHolder.getInstance(this).reportError(errorInfo.getThrowable());
        String message = errorInfo.getErrorMsg();
        if (message == null) {
            message = "fail to get servers";
        }
        ReportManager.getInstance().getAdTracker().reportStageError("GetRegions", message);
        EventBus.getDefault().post(new VpnEvents.ErrorEvent("GetRegions", message, errorInfo.getThrowable()));
        ToastUtils.showToast(message);
    }

    /**
     * Used to drop errors from the IP-info fetch.
     */
    private static void ignoreError(ErrorInfo errorInfo) throws Exception {
    }

}
