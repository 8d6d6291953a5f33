/*
 * Connects ad, account and schedule events from the EventBus to the shared VpnTimer-based VpnStats
 * receiver, and exposes that receiver's values as LiveData and counts through the CounterSource
 * interface. initialize must run first: it installs the timer factory and initializes VpnTimer,
 * and only when enabled does it register VpnStats, the region filter and this object's EventBus
 * subscriptions. Splash ad sources and ad sessions arrive on the main thread and, depending on
 * their type and tokens, start 15-step countdowns, record sessions in VpnStats or repost
 * placements. VpnStats in turn converts timer callbacks into AdPlacement and AdWeight events and
 * LiveData updates. Each of the two countdown counters is driven by one current CountdownTask,
 * held in an AtomicReference.
 */
package com.calvofen.colorvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvofen.colorvpn.activity.AdNavigator;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.AdModels;
import com.melnovio.common.ad.AdTypeFilter;
import com.melnovio.common.connect.vpn.VpnEvents;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.user.entity.UserInfo;

import account.SessionManager;
import account.UserSnapshot;
import app.data.CounterSource;
import app.data.DateRange;
import app.executor.ExecutorUtils;
import broadcast.ReceiverLifecycle;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnManager implements CounterSource {


    /**
     * Tokens that have already passed the interstitial branch; add() returns false for a repeated
     * token, so each token starts that countdown at most once, and entries are never removed.
     */
    private final Set<String> shownTokens = new HashSet<>();
    private final MutableLiveData<Integer> interCountdown = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> initCountdown = new MutableLiveData<>(0);
    /**
     * The task currently driving each counter, swapped by startCountdown so that a newer countdown
     * cancels the older one.
     */
    private final AtomicReference<CountdownTask> interTask = new AtomicReference<>(null);
    private final AtomicReference<CountdownTask> initTask = new AtomicReference<>(null);
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile VpnManager instance;

    public VpnManager() {
    }

    // Starts a new countdown on the counter and cancels the one it replaces.
    private void startCountdown(AtomicReference<CountdownTask> ref, MutableLiveData<Integer> counter) {
        // The new task schedules itself in its constructor, so storing it is all that is needed to
        // start it; without cancelling the old task, two tasks would decrement the same counter
        // and it would fall twice a second.
        CountdownTask old = ref.getAndSet(new CountdownTask(counter));
        if (old != null) old.setCancelled(true);
    }

    public static VpnManager getInstance() {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void initialize(Context context, boolean enable) {
        // Runs even when enable is false; in that case only the factory and the timer init happen.
        ReceiverLifecycle.Provider.setInstance(new VpnTimer.VpnTimerFactory());
        VpnTimer.init(context, enable);
        if (!enable) return;
        VpnStats.shared.register();
        // The line list then keeps only regions whose getUniqueKey VpnStats reports open through
        // isEventValid.
        LineManager.setFilter(VpnManager::isRegionSupported);
        // Greenrobot EventBus throws if the same subscriber is registered twice, so a repeated
        // initialize checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserSnapshot snapshot) {
        VpnStats.shared.onUserInfoUpdate(snapshot.userInfo, snapshot.accessToken);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DateRange range) {
        VpnStats.shared.updateSchedule(range.startDate, range.endDate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.SplashAdSource source) {
        String token = source.listener.getString("inter_token");
        // Needs a non-empty inter_token, an interstitial source and a token not seen before; a
        // repeated or empty token falls through to the reward-video check below.
        if (token != null && !TextUtils.isEmpty(token) && AdTypeFilter.isInterstitial(source.sourceBean)
                && shownTokens.add(token)) {
            // Posting 15 before the task starts means its first tick, one second later, reads 15
            // and posts 14; after fifteen ticks the value reaches 0 and the task stops
            // rescheduling.
            interCountdown.postValue(15);
            startCountdown(interTask, interCountdown);

            CounterSource.CounterRecord record = new CounterSource.CounterRecord();
            record.name = record.url = source.splashKey;
            // The result screen opens only if some activity is resumed; the session is recorded
            // either way.
            Activity activity = ActivityStack.getInstance().getResumedActivity();
            if (activity != null) {
                AdNavigator.showInterRewardResult(activity, record.name);
            }
            record.priority = 1;
            record.retries = -1;
            record.code = 3;
            record.size = 3;
            record.message = source.listener.getMessage();
            record.path = source.listener.getPath();
            record.timestamp = System.currentTimeMillis();
            // startSession receives the splash key, the retries value -1 as its priority argument,
            // and the current time.
            VpnStats.shared.startSession(record.name, record.retries, record.timestamp);
        } else if (AdTypeFilter.isRewardVideo(source.sourceBean)) {
            initCountdown.postValue(15);
            startCountdown(initTask, initCountdown);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdModels.AdSession event) {
        // Only the first handler to flip consumed proceeds; a second delivery of the same event
        // returns here.
        if (!event.consumed.compareAndSet(false, true)) return;
        String initToken = event.params.getString("init_token");
        // Without an init token the init countdown starts and a code-1 record goes to
        // requestConnect, which always accepts code 1, so startSession gets the session id,
        // event.priority and the start time.
        if (initToken == null || TextUtils.isEmpty(initToken)) {
            initCountdown.postValue(15);
            startCountdown(initTask, initCountdown);

            CounterSource.CounterRecord record = new CounterSource.CounterRecord();
            record.name = record.url = event.sessionId;
            record.priority = 1;
            record.retries = event.priority;
            record.code = 1;
            record.size = 1;
            record.message = event.params.getMessage();
            record.path = event.params.getPath();
            record.timestamp = event.startTime.get();
            requestConnect("", record);
            return;
        }
        // With a token, the token and session id are stored together and the session is reposted
        // as an AdPlacement.
        VpnStats.shared.saveSession(initToken, event.sessionId);
        EventBus.getDefault().post(AdModels.AdPlacement.create(event.sessionId, initToken, event.priority));
    }

    /**
     * Installed as the LineManager region filter in initialize.
     */
    private static boolean isRegionSupported(RegionList.Region r) {
        return VpnStats.shared.isRegionOpen(r.getUniqueKey());
    }

    /**
     * Timer-action receiver in which each overridden callback lets the base class run first, then
     * copies the value into atomics or LiveData or reposts it on the EventBus; the public methods
     * wrap base-class calls.
     */
    private static class VpnStats extends VpnTimer.TimerActionReceiver {
        /**
         * One shared instance, built the first time the class is used, holding the application
         * context.
         */
        @SuppressLint("StaticFieldLeak")
        public static final VpnStats shared = new VpnStats();
        public final MutableLiveData<Long> remainingMillis = new MutableLiveData<>(0L);
        private final MutableLiveData<Long> durationLive = new MutableLiveData<>(0L);
        private final MutableLiveData<Long> trafficLive = new MutableLiveData<>(0L);
        private final AtomicLong rxBytes = new AtomicLong(0L);
        private final AtomicLong txBytes = new AtomicLong(0L);
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final Map<String, Long> extras = new HashMap<>();
        private int pendingState;

        public VpnStats() {
            super(FobApp.getAppContext());
            getRxBytes();
            getTxBytes();
        }

        @Override
        protected void onEventWithCount(String token, long duration, int count) {
            super.onEventWithCount(token, duration, count);
            // Durations arrive in milliseconds and are cut to whole seconds, e.g. 90500 ms becomes
            // 90, then cast to int.
            TimeUnit unit = TimeUnit.MILLISECONDS;
            AdModels.AdPlacement event = new AdModels.AdPlacement(token, count,
                    (int) unit.toSeconds(duration),
                    (int) unit.toSeconds(VpnTimer.getElapsed()),
                    VpnTimer.getRemainingMinutes(),
                    20);
            // pendingAd is set before posting, so subscribers that read it see this placement.
            AdManager.getInstance().pendingAd.set(event);
            EventBus.getDefault().post(event);
        }

        @Override
        protected void onPair(long rx, long tx) {
            super.onPair(rx, tx);
            // The atomics serve the synchronous getters and the LiveData serves observers;
            // postValue allows this callback to run off the main thread.
            rxBytes.set(rx);
            txBytes.set(tx);
            durationLive.postValue(rx);
            trafficLive.postValue(tx);
        }

        @Override
        protected void onStringIntEvent(String key, String value, int priority) {
            super.onStringIntEvent(key, value, priority);
            EventBus.getDefault().post(new AdModels.AdWeight(key, priority));
        }

        @Override
        protected void onLongArg(long value) {
            super.onLongArg(value);
            remainingMillis.postValue(value);
        }

        public void onUserInfoUpdate(UserInfo userInfo, String accessToken) {
            // A null user becomes an empty UserInfo and a null token becomes ""; the expiry time
            // is passed only when the user counts as expired, otherwise 0.
            if (userInfo == null) {
                userInfo = new UserInfo();
            }
            onObjectEvent(accessToken == null ? "" : accessToken,
                    SessionManager.isUserExpired(userInfo) ? userInfo.getExpireAtTimeOfMillis() : 0L,
                    userInfo);
        }

        public long getRxBytes() {
            return rxBytes.get();
        }

        public LiveData<Long> getDurationLive() {
            return durationLive;
        }

        public long getTxBytes() {
            return txBytes.get();
        }

        public LiveData<Long> getTrafficLiveData() {
            return trafficLive;
        }

        public boolean isRegionOpen(String uniqueKey) {
            return isEventValid(uniqueKey);
        }

        @Override
        public void register() {
            super.register();
        }

        public void updateSchedule(Date start, Date end) {
            onDateRange(start, end);
        }

        public void saveSession(String token, String sessionId) {
            onStringEvent(token, sessionId);
        }

        public void startSession(String name, int priority, long timestamp) {
            onEventRecord(name, priority, timestamp);
        }
    }

    // Decrements the counter once a second until it reaches zero or is cancelled.
    private static class CountdownTask implements Runnable {
        private final MutableLiveData<Integer> countdown;
        /**
         * volatile and also written under the task's lock, which run takes before reading it.
         */
        private volatile boolean cancelled = false;

        public void setCancelled(boolean cancelled) {
            synchronized (this) {
                this.cancelled = cancelled;
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) return;
            }
            Integer current = countdown.getValue();
            // A null value is reset to 0 and ends the chain; 0 or any negative value ends it
            // without posting.
            if (current == null) {
                countdown.postValue(0);
            } else if (current > 0) {
                countdown.postValue(current - 1);
                // Reschedules itself, so the chain continues only while the value is above 0 and
                // the task is not cancelled.
                ExecutorUtils.postDelayedBackground(this, 1000L);
            }
        }

        private CountdownTask(MutableLiveData<Integer> countdown) {
            this.countdown = countdown;
            // The first tick is scheduled here, so creating a task is what starts the countdown.
            ExecutorUtils.postDelayedBackground(this, 1000L);
        }
    }

    @Override
    public LiveData<Long> observeFailures() {
        // Emits the rx value VpnStats last received in onPair.
        return VpnStats.shared.getDurationLive();
    }

    public LiveData<Integer> getInterCountdown() {
        return interCountdown;
    }

    @Override
    public long getSuccessCount() {
        // Returns the latest rx value from onPair, or 0 before any call.
        return VpnStats.shared.getRxBytes();
    }

    public LiveData<Integer> getInitCountdown() {
        return initCountdown;
    }

    @Override
    public void cleanup() {
    }


    @Override
    public LiveData<Long> observeSuccesses() {
        // Emits the value VpnStats last received in onLongArg.
        return VpnStats.shared.remainingMillis;
    }

    @Override
    public LiveData<Long> observeTotal() {
        // Emits the tx value VpnStats last received in onPair.
        return VpnStats.shared.getTrafficLiveData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnEvents.ConnectedEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnEvents.StopEvent event) {
    }

    public void notifyStatus(String sessionId, String message) {
        // Same storage path that an AdSession with an init token uses.
        VpnStats.shared.saveSession(sessionId, message);
    }

    @Override
    public void requestConnect(String key, CounterRecord record) {
        // Code 1 always starts a session; code 2 only with size 1 or 2.
        switch (record.code) {
            case 1:
                break;
            case 2:
                if (record.size != 1 && record.size != 2) {
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only by accepted records, for example a code-2 record of size 2; a code-2 record
        // of size 3 returns above.
        VpnStats.shared.startSession(record.name, record.retries, record.timestamp);
    }

    @Override
    public long getFailureCount() {
        // Returns the latest tx value from onPair, or 0 before any call.
        return VpnStats.shared.getTxBytes();
    }
}
