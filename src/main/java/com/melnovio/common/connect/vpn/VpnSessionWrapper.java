/*
 * Decorates a BoostService so that each connect and disconnect leaves a record in SafePreferences.
 * wrap creates the wrapper, and the constructor subscribes it to EventBus StopEvent and
 * ConnectedEvent. configure must run before stop2, because stop2 stores the session id and profile
 * that configure sets. stop2 measures the time since the previous stop2 across all instances and
 * adds it to a stored frequency list, counts calls in a static counter, and then delegates. Most
 * other methods forward straight to the wrapped service.
 */
package com.melnovio.common.connect.vpn;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralarex.shadowsocks.utils.StoreUtils;
import com.dralarex.shadowsocks.Constants;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.BoostInfoGroup;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.SafePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.boost.BoostService;
import app.boost.BoostServiceHandler;

/***
 * 代理{@link BoostService}，用于处理开始连接和结束连接的事件
 *
 * <p>
 * 通过{@link VpnSessionWrapper#wrap(String, BoostService)}创建，构造时会注册到{@link EventBus}，
 * 接收{@link #onDisconnectedEvent(VpnEvents.StopEvent)}和{@link #onConnectedEvent(VpnEvents.ConnectedEvent)}，
 * 连接事件通过{@link SafePreferences}保存
 */
public class VpnSessionWrapper implements BoostServiceHandler {
    private static final String EXTRA_START_TIME = "extra_start_time";
    private static final String EXTRA_START_SESSION = "extra_start_session";
    private static final String EXTRA_STOP_TIME = "extra_stop_time";
    private static final String EXTRA_DISCONNECT_SESSION = "extra_disconnect_session";
    private static final String EXTRA_DISCONNECT_EVENT_TIME = "extra_disconnect_event_time";
    private static final String EXTRA_FREQUENCY_DATA = "extra_frequency_data";
    /**
     * Once the stored list reaches this many entries, it is reported and the store is cleared.
     */
    private static final int MAX_FREQUENCY_ENTRIES = 5;
    /**
     * Static, so it is shared by all wrappers; it counts stop2 calls and wraps to 0 after reaching
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Millis of the previous stop2 in this process, 0 before the first; it is read and written
     * under the class lock.
     */
    private static long lastStartTime;
    @NonNull
    private final BoostService delegate;
    private final String serviceName;
    private String sessionId;
    private BoostInfoGroup profile;

    private VpnSessionWrapper(String name, @NonNull BoostService remote) {
        serviceName = name;
        delegate = remote;
        EventBus.getDefault().register(this);
    }

    /**
     * Formats the duration in the largest unit it exceeds, without rounding up: 90,000 ms gives
     * "1m" and 500 ms gives "500". The result is appended to the stored CSV. For example, stored
     * "5s,2m,1h,3m" plus "4m" makes five entries, which are reported and replaced by an empty
     * store; with fewer entries, the joined list is saved. An empty store saves the single value.
     */
    private void recordSessionDuration(long duration) {
        String dura = "";
        {
            TimeUnit ms = TimeUnit.MILLISECONDS;
            if (duration > TimeUnit.DAYS.toMillis(1)) {
                dura = ms.toDays(duration) + "d";
            } else if (duration > TimeUnit.HOURS.toMillis(1)) {
                dura = ms.toHours(duration) + "h";
            } else if (duration > TimeUnit.MINUTES.toMillis(1)) {
                dura = ms.toMinutes(duration) + "m";
            } else if (duration > TimeUnit.SECONDS.toMillis(1)) {
                dura = ms.toSeconds(duration) + "s";
            } else {
                dura = String.valueOf(duration);
            }
            String frequency = "";
            try {
                String frequencies = SafePreferences.getObject(EXTRA_FREQUENCY_DATA, "");
                if (!TextUtils.isEmpty(frequencies)) {
                    String[] array = frequencies.split(",");
                    List<String> res = new ArrayList<>(Arrays.asList(array));
                    res.add(dura);
                    StringBuilder m = new StringBuilder();
                    for (String s : res) {
                        m.append(",").append(s);
                    }
                    if (m.length() > 0) {
                        //去除第一个逗号
                        m.deleteCharAt(0);
                        // The size counts the new entry, so the report fires on the fifth value.
                        if (res.size() < MAX_FREQUENCY_ENTRIES) {
                            dura = m.toString();
                        } else {
                            frequency = m.toString();
                            dura = "";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(frequency)) {
                    ReportManager.getInstance().getAppState().recordFrequency(frequency);
                }
                SafePreferences.putStringOrEmpty(EXTRA_FREQUENCY_DATA, dura);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static BoostServiceHandler wrap(String name, @NonNull BoostService boostInfo) {
        // Refuses any BoostServiceHandler, including another wrapper, so wrappers are never
        // nested.
        if (boostInfo instanceof BoostServiceHandler) {
            throw new IllegalArgumentException("cannot wrap a instance of" + BoostServiceHandler.class.getSimpleName());
        }
        return new VpnSessionWrapper(name, boostInfo);
    }

    @Override
    public int getState() {
        // A positive delegate value wins; otherwise the stored "local-port" int, or the library
        // default port.
        int remoteState = delegate.getState();
        if (remoteState > 0) {
            return remoteState;
        } else {
            return StoreUtils.getInt("local-port", Constants.Default.LOCAL_PORT);
        }
    }

    @Override
    public void configure(String sessionId, BoostInfoGroup boostInfo) {
        // This is the only way to set the profile, because apply2 on the wrapper throws; the
        // delegate gets the same profile.
        this.sessionId = sessionId;
        profile = boostInfo;
        delegate.apply2(profile);
    }

    @Override
    public boolean isActive() {
        // The stop time is saved only when the delegate reports that it stopped something.
        if (delegate.isActive()) {
            SafePreferences.putLong(EXTRA_STOP_TIME, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public BoostInfo getBoostInfo() {
        // Reads through the delegate's info rather than the locally kept profile.
        BoostInfoGroup info = getInfo();
        return info != null ? info.getFirstBoostInfo() : null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedEvent(VpnEvents.ConnectedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnectedEvent(VpnEvents.StopEvent event) {
        // Every registered wrapper records the time and its own session id on each StopEvent,
        // whichever service stopped.
        SafePreferences.putLong(EXTRA_DISCONNECT_EVENT_TIME, System.currentTimeMillis());
        SafePreferences.putStringOrEmpty(EXTRA_DISCONNECT_SESSION, sessionId);
    }

    @Override
    public void stop2() {
        long now = System.currentTimeMillis();
        long duration;
        synchronized (VpnSessionWrapper.class) {
            // Example: a previous start at 10,000 and now 70,500 give 60,500 ms, recorded as "1m";
            // the first call records 0.
            duration = lastStartTime == 0 ? 0 : (now - lastStartTime);
            lastStartTime = now;
        }
        recordSessionDuration(duration);
        SafePreferences.putLong(EXTRA_START_TIME, now);
        SafePreferences.putStringOrEmpty(EXTRA_START_SESSION, sessionId);
        // With no profile, the port key is removed, so getState falls back to the default.
        if (profile == null) {
            StoreUtils.deleteKey("local-port");
        } else {
            StoreUtils.putInt("local-port",
                    Constants.Default.LOCAL_PORT);
        }
        // Resets a counter sitting at MAX_VALUE to 0; otherwise it adds one.
        if (!retryCount.compareAndSet(Integer.MAX_VALUE, 0)) {
            retryCount.addAndGet(1);
        }
        delegate.stop2();
    }

    @Override
    public BoostInfoGroup getInfo() {
        return delegate.getInfo();
    }

    @Override
    public boolean canHandle(Class<? extends BoostService> type) {
        // True when the delegate's class is the given type or a subtype of it.
        return type.isAssignableFrom(delegate.getClass());
    }

    @Override
    public Class<? extends BoostService> getTargetType() {
        return delegate.getClass();
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public void init(Context context) {
        delegate.init(context);
    }

    @Override
    public void release() {
        delegate.release();
    }

    /**
     * @deprecated use {@link VpnSessionWrapper#configure(String, BoostInfoGroup)} instead
     */
    @Override
    @Deprecated
    public void apply2(BoostInfoGroup info) {
        throw new UnsupportedOperationException("deprecated");
    }

    @Override
    public int getRetryCount() {
        // Example: after two stop2 calls the counter is 2, so this returns 3 and getMaxRetries
        // returns 2.
        int count = retryCount.get();
        return count == Integer.MAX_VALUE ? 0 : (count + 1);
    }

    @Override
    public int getMaxRetries() {
        return retryCount.get();
    }

    @Override
    public String name() {
        return serviceName;
    }

    @Override
    public boolean checkPermission(Context context) {
        return delegate.checkPermission(context);
    }

    @Override
    public void start(Application application, boolean sync, Object msg) {
        delegate.start(application, sync, msg);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public int getPriority() {
        return delegate.getPriority();
    }
}
