/*
 * Counts down a session's allowed time. On attach it starts a handler thread that ticks once a
 * second and broadcasts the remaining time, a one-shot low-time notice, and start and stop events.
 * The remaining time comes from values in a multi-process MMKV store that CacheStore wraps.
 * TimerPrefs writes install targets, duration offsets and token credits into that store, then
 * notifies listeners in this process and broadcasts a check so other processes reload. TimerState
 * reloads on each notification and applies credits meant for its session. TimerActionReceiver
 * turns the broadcasts into hook calls. MMKV must be initialized, as init does, before the store
 * is first used.
 */
package com.calvofen.colorvpn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import broadcast.BroadcastUtils;
import broadcast.ReceiverLifecycle;

import com.tordevio.core.FobApp;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVContentChangeNotification;

import java.io.Closeable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okio.ByteString;

/**
 * Timer started on attach and closed on detach
 */
public class VpnTimer implements ReceiverLifecycle, Runnable, Closeable {
    private final Context context;
    /**
     * Set by the first attach after a detach, so requestDone is broadcast once per start.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by the first detach after an attach, so sendStop is broadcast once per stop.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * True while the remaining time is at or below the threshold loaded into
     * TimerState.pausedTotal. Its flips drive the one-shot remaining and requestFor broadcasts.
     */
    private final AtomicBoolean expired = new AtomicBoolean(false);
    /**
     * startTimer sets the thread and handler together under this object's lock, and stopTimer
     * clears them together.
     */
    private HandlerThread timerThread;
    private Handler timerHandler;
    private Runnable callback;
    /**
     * Ticks again on ACTION_TICK, which sendRecord broadcasts after each new record. The remaining
     * time is then recomputed without waiting for the next one-second post.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (TimerBroadcaster.ACTION_TICK.equals(intent.getAction())) {
                    tick();
                }
            }
        }
    };

    public VpnTimer(@NonNull Context context, @Nullable Runnable callback) {
        this.context = context;
        this.callback = callback;
        // Attaching here registers the store listener and loads the stored values before any tick.
        // The tick loop itself starts only on attach.
        TimerState._instance.attach(context);
    }

    /**
     * Every call first broadcasts the current remaining milliseconds. When none remain, it runs
     * the callback and returns false, so run stops rescheduling. Otherwise it returns true.
     */
    private boolean tick() {
        // The threshold, loaded by TimerState.run from the KEY_START entry.
        long end = TimerState._instance.pausedTotal.get();
        long remaining = TimerState._instance.getRemaining();

        TimerBroadcaster._instance.sendStart(remaining);

        if (remaining <= 0) {
            Runnable cb = callback;
            if (cb != null) {
                cb.run();
            }
            return false;
        }

        // Dropping to the threshold sends one remaining broadcast with the threshold in whole
        // minutes. For example, a threshold of 300000 ms sends 5. If sending throws, the flag is
        // cleared so the next tick tries again.
        if (remaining <= end && expired.compareAndSet(false, true)) {
            try {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(end);
                TimerBroadcaster._instance.sendRemaining(minutes);
            } catch (Exception e) {
                expired.set(false);
                e.printStackTrace();
            }
        } else if (remaining > end && expired.compareAndSet(true, false)) {
            TimerBroadcaster._instance.requestFor();
        }
        return true;
    }

    private void startTimer() {
        // Stopping first means a repeated attach does not leave an older thread or receiver
        // running. The new pair is published under the same lock that stopTimer takes.
        stopTimer();
        synchronized (this) {
            HandlerThread thread = new HandlerThread("clock");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            timerThread = thread;
            timerHandler = handler;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(TimerBroadcaster.ACTION_TICK);
        BroadcastUtils.registerReceiver(context, timeReceiver, filter, 4);
    }

    public static void init(Context context, boolean reset) {
        // MMKV must be initialized before CacheStore's instance is first created. That creation
        // happens at the latest in TimerState.attach below.
        MMKV.initialize(context);
        // Registers the ACTION_CHECK receiver in the calling process.
        TimerBroadcaster._instance.register(context);
        TimerState._instance.attach(context);
        if (reset) {
            TimerPrefs._instance.init(context);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void stopTimer() {
        // Unregistering quietly lets startTimer call this before anything has been registered.
        BroadcastUtils.unregisterQuietly(context, timeReceiver);

        final Handler handler;
        final HandlerThread thread;
        // The fields are swapped to null under the lock. run re-reads timerHandler before
        // reposting, so it finds none and the loop ends.
        synchronized (this) {
            handler = this.timerHandler;
            this.timerHandler = null;
            thread = this.timerThread;
            this.timerThread = null;
        }

        if (handler != null) {
            try {
                handler.removeCallbacks(this);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        if (thread == null) {
            return;
        }

        try {
            // quitSafely still delivers messages that are already due and drops later ones. If it
            // throws, an interrupt is tried instead.
            thread.quitSafely();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            try {
                thread.interrupt();
            } catch (Throwable ignoreTwo) {
                ignoreTwo.printStackTrace();
            }
        }
    }

    @Override
    public void attach(@NonNull Context context) {
        // first is true only for the first attach since the last detach, because detach clears
        // started.
        boolean first = started.compareAndSet(false, true);
        stopped.set(false);
        // Clearing expired lets the new session's first tick send the remaining broadcast again if
        // it already starts at or below the threshold.
        expired.set(false);

        TimerState._instance.attach(context);
        // reset begins a new session with a new session id and an empty current token.
        TimerState._instance.reset();

        startTimer();
        // Read after startTimer so the tick loop is posted to the new thread. The first tick runs
        // at once, then once per second.
        Handler handler = timerHandler;
        if (handler != null) {
            handler.post(this);
        }
        if (first) {
            TimerBroadcaster._instance.requestDone();
        }
    }

    @Override
    public void detach(@Nullable Context context) {
        started.set(false);

        // A repeated detach without an attach in between sends no second stop broadcast.
        boolean first = stopped.compareAndSet(false, true);

        // Deactivated first, so store notifications no longer apply records to this session once
        // the loop stops.
        TimerState._instance.deactivate();
        stopTimer();

        if (first) {
            TimerBroadcaster._instance.sendStop();
        }
    }

    @Override
    public void run() {
        // Removes any queued copy of itself so that at most one tick chain is pending on the
        // handler.
        Handler handler = timerHandler;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        if (tick()) {
            // Re-read because stopTimer may have cleared the handler while tick ran.
            handler = timerHandler;
            if (handler != null) {
                handler.postDelayed(this, 1000);
            }
        }
    }


    /**
     * One per process. It holds a wall-clock target and offset loaded from the store, plus the
     * session's monotonic start, credited time and grace time.
     */
    private static class TimerState implements Runnable {
        public static final TimerState _instance = new TimerState();
        /**
         * Wall-clock target in milliseconds, loaded from KEY_INSTALL_TIME.
         */
        private final AtomicLong baseTime = new AtomicLong(0);
        /**
         * Added to the current wall-clock time before comparing with baseTime. It is loaded from
         * KEY_DURATION.
         */
        private final AtomicLong offset = new AtomicLong(0);
        /**
         * Loaded from KEY_START. tick uses it as the low-time threshold.
         */
        private final AtomicLong pausedTotal = new AtomicLong(0);

        /**
         * elapsedRealtime at the last reset. The monotonic clock keeps the count immune to changes
         * of the wall clock.
         */
        private final AtomicLong elapsedStart = new AtomicLong(0);
        /**
         * Credited milliseconds, copied from the stored running total KEY_TOTAL_MILLIS.
         */
        private final AtomicLong accumulated = new AtomicLong(0);
        /**
         * Grace time. reset sets it to 30 minutes, and getRemaining zeroes it while the wall-clock
         * target still lies ahead.
         */
        private final AtomicLong pausedTime = new AtomicLong(0);

        private final AtomicBoolean active = new AtomicBoolean(false);

        /**
         * Compared with KEY_LAST_OWNER so that only records written for this session are applied.
         */
        private volatile String sessionId = UUID.randomUUID().toString();

        public void attach(Context context) {
            // The key is the class name, so repeated attaches replace the same listener entry
            // instead of adding more.
            CacheStore.getInstance().addListener(getClass().getName(), this);
            run();
        }

        /**
         * While the wall-clock target lies ahead of now plus offset, that distance is returned and
         * the grace is dropped until the next reset. Otherwise the time is counted on the
         * monotonic clock from the session start. Example: a reset at realtime 1000000 with no
         * credit gives 1000000+0+1800000-realtime, so about 1200000 ms remain ten minutes later.
         */
        public synchronized long getRemaining() {
            long current = System.currentTimeMillis();
            long target = baseTime.get();
            long milliseconds = current + offset.get();
            long remaining = target - milliseconds;
            if (remaining > 0) {
                pausedTime.set(0);
                return remaining;
            }
            long start = elapsedStart.get();
            long elapsed = accumulated.get();
            long paused = pausedTime.get();
            long realtime = SystemClock.elapsedRealtime();
            long duration = start + elapsed + paused - realtime;

            // Clamped so callers see 0, never a negative value, once the time is used up.
            return Math.max(duration, 0);
        }

        public synchronized void reset() {
            // A fresh session starts now with 30 minutes of grace and no credited time.
            elapsedStart.set(SystemClock.elapsedRealtime());
            pausedTime.set(TimeUnit.MINUTES.toMillis(30));
            accumulated.set(0);
            active.set(true);

            // A new id makes run ignore records addressed to earlier sessions.
            sessionId = UUID.randomUUID().toString();
            CacheStore.getInstance().putString(TimerPrefs.KEY_SESSION_ID, sessionId);
            CacheStore.getInstance().putString(TimerPrefs.KEY_CURRENT_TOKEN, "");
        }

        /**
         * Runs on attach and on every store change notification. The stored values are always
         * reloaded. A pending record is applied only while this state is active and the record's
         * owner equals sessionId.
         */
        @Override
        public void run() {
            baseTime.set(CacheStore.getInstance().getLong(TimerPrefs.KEY_INSTALL_TIME, 0));
            offset.set(CacheStore.getInstance().getLong(TimerPrefs.KEY_DURATION, 0));
            pausedTotal.set(CacheStore.getInstance().getLong(TimerPrefs.getKeyStart(), 0));

            if (!active.get()) {
                return;
            }

            // popString removes the owner entry even when it does not match.
            String owner = CacheStore.getInstance().popString(TimerPrefs.KEY_LAST_OWNER, "");
            if (TextUtils.isEmpty(owner) || !owner.equals(sessionId)) {
                return;
            }

            String token = CacheStore.getInstance().popString(TimerPrefs.KEY_LAST_TOKEN, "");
            long records = CacheStore.getInstance().popLong(TimerPrefs.KEY_SESSION_MILLIS, 0);
            // accumulated takes the stored running total rather than adding record amounts, so a
            // repeated notification cannot count a credit twice.
            accumulated.set(CacheStore.getInstance().getLong(TimerPrefs.getKeyEnd(), 0));

            TimerBroadcaster._instance.sendRecord(token, records, 0);
            // Sends the session's monotonic end time and the credited-plus-grace total.
            TimerBroadcaster._instance.sendTimes(totalElapsed(), accumulatedTotal());
        }

        public synchronized void deactivate() {
            active.set(false);
        }

        private long accumulatedTotal() {
            long total = accumulated.get();
            long paused = pausedTime.get();
            return total + paused;
        }

        /**
         * Monotonic time at which the session's time ends. Example: start 1000000 plus a 3600000
         * credit plus the 1800000 grace gives 6400000.
         */
        private long totalElapsed() {
            long start = elapsedStart.get();
            long duration = accumulatedTotal();
            return start + duration;
        }
    }

    /**
     * Sends the timer broadcasts through BroadcastUtils with the application context. It also
     * receives ACTION_CHECK, which makes the store look for changes written by other processes.
     */
    private static class TimerBroadcaster extends BroadcastReceiver {
        public static final TimerBroadcaster _instance = new TimerBroadcaster();

        // ---- Broadcast actions ----
        final static String ACTION_START = "action_ext_com_0xff" + 1001;
        final static String ACTION_REMAINING = "action_ext_com_0xff" + 1002;
        final static String ACTION_REQUEST_FOR = "action_ext_com_0xff" + 1003;
        final static String ACTION_TIMES = "action_ext_com_0xff" + 1004;
        final static String ACTION_RECORD = "action_ext_com_0xff" + 1005;
        final static String ACTION_EVENT = "action_ext_com_0xff" + 1006;
        final static String ACTION_REQUEST_DONE = "action_ext_com_0xff" + 1007;
        final static String ACTION_STOP = "action_ext_com_0xff" + 1008;
        final static String ACTION_TICK = "action_ext_com_0xff" + 1009;
        final static String ACTION_TIMER = "action_ext_com_0xff" + 1010;
        final static String ACTION_RESERVED_1011 = "action_ext_com_0xff" + 1011;
        final static String ACTION_RESERVED_1012 = "action_ext_com_0xff" + 1012;
        final static String ACTION_CHECK = "action_ext_com_0xff" + 1013;

        // ---- Intent extra keys ----
        final static String EXTRA_REMAINING = "extra_ext_0xff" + 1014;
        final static String EXTRA_TIME = "extra_ext_0xff" + 1015;
        final static String EXTRA_START = "extra_ext_0xff" + 1016;
        final static String EXTRA_TOKEN = "extra_ext_0xff" + 1017;
        final static String EXTRA_INT = "extra_ext_0xff" + 1018;
        final static String EXTRA_DETAIL = "extra_ext_0xff" + 1019;
        final static int EXTRA_CODE = 1020;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (ACTION_CHECK.equals(intent.getAction())) {
                    // MMKV then calls onContentChangedByOuterProcess if another process changed
                    // the store.
                    CacheStore.getInstance().checkChanged();
                }
            }
        }

        public void sendRemaining(long remaining) {
            sendIntent(new Intent(ACTION_REMAINING).putExtra(EXTRA_REMAINING, remaining));
        }

        public void sendTimes(long start, long end) {
            sendIntent(new Intent(ACTION_TIMES).putExtra(EXTRA_START, start).putExtra(EXTRA_TIME, end));
        }

        public void sendRecord(String token, long milli, int tag) {
            sendIntent(new Intent(ACTION_RECORD).putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_TIME, milli));
            // The extra ACTION_TICK makes any running VpnTimer recompute at once.
            sendIntent(new Intent(ACTION_TICK));
        }

        public void sendEvent(String alpha, String beta, int tag) {
            sendIntent(new Intent(ACTION_EVENT).putExtra(EXTRA_TOKEN, alpha).putExtra(EXTRA_DETAIL, beta));
        }

        public void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_CHECK);
            // Unregistering first means repeated init calls leave a single registration.
            BroadcastUtils.unregisterQuietly(context, this);
            BroadcastUtils.registerReceiver(context, this, filter, 4);
        }

        public void sendTimer(long milli) {
            sendIntent(buildIntent(ACTION_TIMER, milli));
        }

        public void requestFor() {
            sendAction(ACTION_REQUEST_FOR);
        }

        public void requestDone() {
            sendAction(ACTION_REQUEST_DONE);
        }

        public void requestStop() {
            // Broadcasts ACTION_CHECK so that each registered TimerBroadcaster polls the store.
            sendAction(ACTION_CHECK);
        }

        public void sendStart(long millis) {
            sendIntent(new Intent(ACTION_START).putExtra(EXTRA_TIME, millis));
        }

        public void sendStop() {
            sendIntent(new Intent(ACTION_STOP));
        }

        public static String getStringExtra(Intent intent) {
            return intent.getStringExtra(EXTRA_TOKEN);
        }

        public static long getTimeExtra(Intent intent, long fallback) {
            return intent.getLongExtra(EXTRA_TIME, fallback);
        }

        public static int getIntExtra(Intent intent, int defVal) {
            return intent.getIntExtra(EXTRA_INT, defVal);
        }

        private Intent buildIntent(String action, long milli) {
            return new Intent(action).putExtra(EXTRA_TIME, milli);
        }

        public static long getLongArgFrom(Intent intent, long long2) {
            return intent.getLongExtra(EXTRA_START, long2);
        }

        private static void sendIntent(Intent intent) {
            BroadcastUtils.sendBroadcastIntent(FobApp.getAppContext(), intent);
        }

        private static void sendAction(String alpha) {
            BroadcastUtils.sendAction(FobApp.getAppContext(), alpha);
        }
    }

    /**
     * Wraps the one multi-process MMKV instance that all the timer classes share. Local writes
     * reach listeners through notifyChanged, and writes from other processes reach them through
     * MMKV's content-change callback.
     */
    private static class CacheStore implements MMKVContentChangeNotification {
        private static final CacheStore _instance = new CacheStore();
        private final MMKV store;
        private final Map<String, Runnable> listeners = new LinkedHashMap<>();

        private CacheStore() {
            super();
            // The instance id is the MD5 hex of these build fields, so it is the same in every
            // process on the device.
            final String vp = Build.BOARD + Build.DEVICE + Build.HARDWARE
                    + Build.ID + Build.MODEL + Build.PRODUCT;
            String group = ByteString.encodeUtf8(vp).md5().hex();
            // Multi-process mode lets other processes read these writes and report changes.
            store = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, group);
            MMKV.registerContentChangeNotify(this);
        }

        public static CacheStore getInstance() {
            return _instance;
        }

        public void addListener(String a, Runnable r) {
            // A name that is already present keeps its original position when its runnable is
            // replaced.
            synchronized (listeners) {
                listeners.put(a, r);
            }
        }

        public void putLong(String key, long e) {
            store.encode(key, e);
        }

        public int getInt(String key, int d) {
            return store.decodeInt(key, d);
        }

        public String popString(String key, String d) {
            String str = store.decodeString(key, d);
            store.remove(key);
            return str;
        }

        public long popLong(String key, long d) {
            long val = store.decodeLong(key, d);
            store.remove(key);
            return val;
        }

        @Override
        public void onContentChangedByOuterProcess(String s) {
            // Runs every listener on the calling thread while holding the map lock.
            synchronized (listeners) {
                for (Map.Entry<String, Runnable> entry : listeners.entrySet()) {
                    entry.getValue().run();
                }
            }
        }


        /**
         * With firstNotify true, this process's listeners run directly, because the MMKV callback
         * covers only outside changes. ACTION_CHECK is always broadcast so that other processes
         * poll. recordDuration passes false.
         */
        public void notifyChanged(boolean firstNotify) {
            if (firstNotify) {
                onContentChangedByOuterProcess(store.mmapID());
            }
            TimerBroadcaster._instance.requestStop();
        }

        public String getString(String key, String d) {
            return store.decodeString(key, d);
        }

        public void notifyAllListeners() {
            notifyChanged(true);
        }

        public void putString(String key, String e) {
            store.encode(key, e);
        }

        public long getLong(String key, long d) {
            return store.decodeLong(key, d);
        }

        public void putInt(String key, int e) {
            store.encode(key, e);
        }

        public void checkChanged() {
            store.checkContentChangedByOuterProcess();
        }
    }

    /**
     * Turns the timer broadcasts into hook calls. The empty hooks are for subclasses to override,
     * and the other helpers forward into TimerPrefs.
     */
    public static class TimerActionReceiver extends BroadcastReceiver {
        private final Context context;

        public TimerActionReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // ACTION_START without a time extra matches no later branch and is ignored.
            // getRemaining never sends -1, because it clamps to zero.
            if (TimerBroadcaster.ACTION_START.equals(action)) {
                long time = TimerBroadcaster.getTimeExtra(intent, -1);
                if (-1L != time) {
                    onLongArg(time);
                    return;
                }
            }

            if (TimerBroadcaster.ACTION_REMAINING.equals(action)) {
                long remaining = intent.getLongExtra(TimerBroadcaster.EXTRA_REMAINING, -1);
                onLongEvent(remaining);
            } else if (TimerBroadcaster.ACTION_REQUEST_FOR.equals(action)) {
                onStart();
            } else if (TimerBroadcaster.ACTION_TIMES.equals(action)) {
                // EXTRA_START holds the session end time and EXTRA_TIME holds the
                // credited-plus-grace total.
                long longArg = TimerBroadcaster.getLongArgFrom(intent, 0);
                long time = TimerBroadcaster.getTimeExtra(intent, 0);
                onPair(longArg, time);
            } else if (TimerBroadcaster.ACTION_RECORD.equals(action)) {
                String token = TimerBroadcaster.getStringExtra(intent);
                long time = TimerBroadcaster.getTimeExtra(intent, (long) 0);
                // sendRecord and sendEvent never put EXTRA_INT, so i is -1 for their broadcasts.
                int i = TimerBroadcaster.getIntExtra(intent, -1);
                onEventWithCount(token, time, i);
            } else if (TimerBroadcaster.ACTION_EVENT.equals(action)) {
                String token = TimerBroadcaster.getStringExtra(intent);
                String detail = intent.getStringExtra(TimerBroadcaster.EXTRA_DETAIL);
                int i = TimerBroadcaster.getIntExtra(intent, -1);
                onStringIntEvent(token, detail, i);
            } else if (TimerBroadcaster.ACTION_REQUEST_DONE.equals(action)) {
                onStop();
            } else if (TimerBroadcaster.ACTION_STOP.equals(action)) {
                onReset();
            }
        }

        public void register() {
            // ACTION_TICK, ACTION_TIMER and ACTION_CHECK are not in this filter.
            IntentFilter filter = new IntentFilter();
            filter.addAction(TimerBroadcaster.ACTION_START);
            filter.addAction(TimerBroadcaster.ACTION_REMAINING);
            filter.addAction(TimerBroadcaster.ACTION_REQUEST_FOR);
            filter.addAction(TimerBroadcaster.ACTION_TIMES);
            filter.addAction(TimerBroadcaster.ACTION_RECORD);
            filter.addAction(TimerBroadcaster.ACTION_EVENT);
            filter.addAction(TimerBroadcaster.ACTION_REQUEST_DONE);
            filter.addAction(TimerBroadcaster.ACTION_STOP);
            BroadcastUtils.unregisterQuietly(context, this);
            BroadcastUtils.registerReceiver(context, this, filter, 4);
        }

        protected void onStringEvent(String oldToken, String newToken) {
            TimerPrefs._instance.renameToken(oldToken, newToken);
        }


        protected void onLongEvent(long remaining) {
        }

        protected void onDateRange(Date start, Date end) {
            // Stores end minus start as the offset that TimerState adds to the current time. For
            // example, dates one hour apart store 3600000.
            TimerPrefs._instance.recordDuration(start, end);
        }

        protected void onEventRecord(String oobeToken, int hashMatches, long durationMillis) {
            TimerPrefs._instance.addToken(oobeToken, hashMatches, durationMillis);
        }

        public void onTimeSet(long milli) {
            TimerBroadcaster._instance.sendTimer(milli);
        }

        protected boolean isEventValid(String token) {
            return TimerPrefs._instance.checkToken(token);
        }

        protected void onEventWithCount(String token, long time, int i) {
        }

        protected void onStringIntEvent(String etoken, String detail, int i) {
        }

        protected void onPair(long alpha, long beta) {
        }

        protected void onStart() {
        }

        protected void onLongArg(long long1) {
        }

        protected void onStop() {
        }

        protected void onReset() {
        }

        protected void onObjectEvent(String token, long time, Object extra) {
            TimerPrefs._instance.recordInstall(token, time, extra);
        }
    }

    /**
     * Writes what TimerState reads back: the install target, the duration offset and token
     * credits. Used tokens and the token map are kept in memory, so they are per process.
     */
    private static class TimerPrefs {
        public static final TimerPrefs _instance = new TimerPrefs();
        private final Set<String> usedTokens = new HashSet<>();
        private final Map<String, String> tokenMap = new HashMap<>();
        private final Set<String> tokens = new HashSet<>();
        private final AtomicLong totalMillis = new AtomicLong(0);
        private String lastOwner;

        private final static String KEY_INSTALL = "id_ext_com_0xff" + 1001;
        private final static String KEY_INSTALL_TIME = "id_ext_com_0xff" + 1002;
        private final static String KEY_TOTAL_MILLIS = "id_ext_com_0xff" + 1003;
        private final static String KEY_DURATION = "id_ext_com_0xff" + 1004;
        private final static String KEY_START = "id_ext_com_0xff" + 1005;
        private final static String KEY_SESSION_ID = "id_ext_com_0xff" + 1006;
        private final static String KEY_CURRENT_TOKEN = "id_ext_com_0xff" + 1007;
        private final static String KEY_LAST_OWNER = "id_ext_com_0xff" + 1008;
        private final static String KEY_LAST_TOKEN = "id_ext_com_0xff" + 1009;
        private final static String KEY_SESSION_MILLIS = "id_ext_com_0xff" + 1010;

        public static String getKeyEnd() {
            return KEY_TOTAL_MILLIS;
        }

        public static String getKeyStart() {
            return KEY_START;
        }

        /**
         * The stored id gets the package's first install time appended, or stays as given if the
         * lookup throws. totalMillis becomes the wall-clock target that TimerState loads as
         * baseTime. Listeners here and in other processes are then notified.
         */
        public void recordInstall(String alpha, long totalMillis, Object bytes) {
            try {
                Context context = FobApp.getAppContext();
                PackageManager pm = context.getPackageManager();
                String tom = context.getPackageName();
                PackageInfo info = pm.getPackageInfo(tom, 0);

                long firstInstallTime = info.firstInstallTime;
                alpha = alpha + "_" + Long.toString(firstInstallTime);
            } catch (Throwable ignore) {
            }

            CacheStore.getInstance().putString(KEY_INSTALL, alpha);
            CacheStore.getInstance().putLong(KEY_INSTALL_TIME, totalMillis);
            CacheStore.getInstance().notifyAllListeners();
        }

        public void recordDuration(Date start, Date end) {
            CacheStore.getInstance().putLong(KEY_DURATION, end.getTime() - start.getTime());
            CacheStore.getInstance().notifyChanged(false);
        }

        /**
         * A token passes only if it maps to a non-empty value equal to the store's current token.
         * reset and addToken clear that current token to empty.
         */
        protected boolean checkToken(String token) {
            String mToken = tokenMap.get(token);
            if (mToken == null || TextUtils.isEmpty(mToken)) {
                return false;
            }

            return mToken.equals(CacheStore.getInstance().getString(KEY_CURRENT_TOKEN, ""));
        }

        /**
         * If newToken is already a key, its value moves to oldToken. Otherwise oldToken maps to
         * newToken, which also becomes the current token. Example: with an empty map,
         * renameToken("a","b") sets the current token to b, so checkToken("a") then passes.
         */
        protected void renameToken(String oldToken, String newToken) {
            String mToken = tokenMap.remove(newToken);
            if (mToken != null) {
                tokenMap.put(oldToken, mToken);
            } else {
                tokenMap.put(oldToken, newToken);
                CacheStore.getInstance().putString(KEY_CURRENT_TOKEN, newToken);
            }
        }

        private void clearToken(String token) {
        }

        public void init(Context context) {
        }

        @Deprecated
        public int getCount() {
            return 0;
        }

        @Deprecated
        public int getRemaining(Date date) {
            return 0;
        }

        /**
         * Each token gives credit once per process, and a repeat sends an "invalid token" event
         * instead. A credit is 1 hour, or 2 hours when hashMatches is 0. Example: two new tokens
         * in one session with hashMatches 0 and then 1 store a total of 10800000.
         */
        public void addToken(String token, int hashMatches, long durationMillis) {
            if (TextUtils.isEmpty(token)) {
                return;
            }

            String mId = CacheStore.getInstance().getString(KEY_SESSION_ID, "");
            if (mId == null) {
                mId = "";
            }

            if (!usedTokens.add(token)) {
                TimerBroadcaster._instance.sendEvent(token, "invalid token", 0);
                return;
            }

            long millis = TimeUnit.HOURS.toMillis(1);
            if (hashMatches == 0) {
                millis = TimeUnit.HOURS.toMillis(2);
            }

            // lastOwner starts as null, so the first credit in a process always starts a new
            // total.
            if (!mId.equals(lastOwner)) {
                lastOwner = mId;
                totalMillis.set(0);
            }

            totalMillis.addAndGet(millis);

            CacheStore.getInstance().putString(KEY_CURRENT_TOKEN, "");
            CacheStore.getInstance().putLong(KEY_TOTAL_MILLIS, totalMillis.get());
            CacheStore.getInstance().putString(KEY_LAST_TOKEN, token);
            CacheStore.getInstance().putLong(KEY_SESSION_MILLIS, millis);
            // The owner is written last, and listeners are notified only after every field is
            // stored.
            CacheStore.getInstance().putString(KEY_LAST_OWNER, mId);

            CacheStore.getInstance().notifyAllListeners();
        }
    }

    @Override
    public void close() {
        // Unlike detach, this leaves TimerState active and sends no stop broadcast.
        stopTimer();
    }

    public void setCallback(@Nullable Runnable callback) {
        // tick reads the callback each time, so a new one applies from the next tick that finds no
        // time left.
        this.callback = callback;
    }

    public static class VpnTimerFactory implements ReceiverLifecycle.ReceiverFactory {
        @NonNull
        @Override
        public ReceiverLifecycle createReceiver(Context context, Runnable callback) {
            return new VpnTimer(context, callback);
        }
    }

    @Deprecated
    public static long getElapsed() {
        // TimerPrefs.getCount returns 0, so this does too.
        return TimerPrefs._instance.getCount();
    }

    @Deprecated
    public static int getRemainingMinutes() {
        // TimerPrefs.getRemaining returns 0 for any date.
        return TimerPrefs._instance.getRemaining(new Date());
    }
}
