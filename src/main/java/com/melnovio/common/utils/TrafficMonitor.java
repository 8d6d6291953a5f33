/*
 * Measures network throughput by sampling byte counters every two seconds on a single-thread
 * scheduled executor, turning the deltas into receive and send speeds and posting them as one
 * "rx,tx" string to a Handler. The Handler passes that string to the listener and, on a throttled
 * schedule while the device is unlocked, to ConnectManager.stopWithReason. Counters are
 * device-wide unless the proxy-app setting is on, when they are summed per uid over a package list
 * built in the background by init. The ten highest receive speeds are kept for getLatestSpeed.
 * Callers use getInstance, setListener and init before start.
 */
package com.melnovio.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;

import app.executor.ExecutorUtils;

import com.tordevio.core.entity.ThirdAppInfo;
import com.melnovio.common.BaseApp;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrafficMonitor
{
    /**
     * Built lazily by getInstance with double-checked locking, and holds the application context
     * from BaseApp.
     */
    @SuppressLint({ "StaticFieldLeak" })
    private static volatile TrafficMonitor instance;
    private SpeedListener listener;
    private ScheduledExecutorService executor;
    private Runnable sampleTask;
    /**
     * Counters and time of the previous sample; start seeds them so the first delta is measured
     * from the start call.
     */
    private long lastRxBytes;
    private long lastTxBytes;
    private long lastSampleTime;
    private final Context context;
    private final List<String> ignoredPackages;
    /**
     * Volatile so the sampler thread sees the array swapped in by refreshMonitoredPackages; it is
     * empty until that background task finishes.
     */
    private volatile String[] monitoredPackages;
    /**
     * Indexed by how many times formatSpeed divided by 1024, starting at zero after the first
     * division.
     */
    private final String[] units;
    /**
     * The pattern @@@ formats to three significant digits, e.g. 1.46 or 146.
     */
    private final DecimalFormat formatter;
    private ScheduledFuture<?> scheduledTask;
    /**
     * Counts samples since the last stop; the Handler uses it to throttle calls to ConnectManager.
     */
    private long tick;
    
    public TrafficMonitor() {
        this.lastRxBytes = 0L;
        this.lastTxBytes = 0L;
        this.lastSampleTime = 0L;
        this.ignoredPackages = new ArrayList<String>();
        this.monitoredPackages = new String[0];
        this.units = new String[] { "Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb", "Bb", "Nb", "Db", "Cb" };
        this.formatter = new DecimalFormat("@@@");
        this.tick = 0L;
        this.speedSamples = new ArrayList<Long>();
        // The no-argument Handler binds to the Looper of the thread that constructs the instance,
        // so results are handled there rather than on the executor thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                if (message.what == 100) {
                    // listener is dereferenced without a null check, so setListener must come
                    // before start.
                    TrafficMonitor.this.listener.onSpeedUpdate(message.obj.toString());
                    // Report every tick for the first 450 ticks, then only every fourth one.
                    if ((TrafficMonitor.this.tick <= 450L || TrafficMonitor.this.tick % 4L == 0L) && !AppUtils.isDeviceLocked()) {
                        ConnectManager.getInstance().stopWithReason(message.obj.toString());
                    }
                }
                super.handleMessage(message);
            }
        };
        this.context = BaseApp.getAppContext2();
    }
    
    public TrafficMonitor setListener(final SpeedListener listener) {
        this.listener = listener;
        return this;
    }
    
    public boolean isEnabled() {
        return AppSettings.getInstance().isProxyAppEnabled();
    }
    
    /**
     * Returns the packages that AppSettings lists for the installed packages, minus the saved
     * proxy app set, or null when the set, the installed list or that result is empty.
     */
    @Nullable
    private List<String> getMonitoredPackages() {
        final Set<String> loadProxyApps = AppSettings.getInstance().loadProxyApps();
        if (loadProxyApps.isEmpty()) {
            return null;
        }
        final List<PackageInfo> installedPackages = ThirdAppQuery.getInstalledPackages(this.context);
        if (installedPackages == null || installedPackages.isEmpty()) {
            return null;
        }
        final List<ThirdAppInfo> thirdAppsFor = AppSettings.getInstance().getThirdAppsFor(installedPackages);
        if (thirdAppsFor == null || thirdAppsFor.isEmpty()) {
            return null;
        }
        final ArrayList<String> list = new ArrayList<String>();
        for (final ThirdAppInfo thirdAppInfo : thirdAppsFor) {
            final String appName = thirdAppInfo.getPackageName();
            // Only names missing from the proxy set are kept, e.g. proxy set {a} and listed apps
            // a, b, c give [b, c].
            if (!loadProxyApps.contains(appName)) {
                list.add(appName);
            }
        }
        return list;
    }
    
    // Reads the received (or sent) TCP byte count of a uid from /proc/uid_stat.
    private Long getUidTraffic(final int uid, final boolean received) {
        String defaultValue = "0";
        final String[] list = new File("/proc/uid_stat/").list();
        if (list != null) {
            for (int length = list.length, j = 0; j < length; ++j) {
                final String entry = list[j];
            }
            // The listing only serves to return 0 early when it exists and lacks the uid; if the
            // directory cannot be listed, the files are read anyway.
            if (!Arrays.asList(list).contains(String.valueOf(uid))) {
                return (long)0;
            }
        }
        final File uidDir = new File("/proc/uid_stat/" + uid);
        final File rcvFile = new File(uidDir, "tcp_rcv");
        final File sndFile = new File(uidDir, "tcp_snd");
        String rcvLine = "0";
        String sndLine;
        try {
            final BufferedReader rcvReader = new BufferedReader(new FileReader(rcvFile));
            final BufferedReader sndReader = new BufferedReader(new FileReader(sndFile));
            rcvLine = rcvReader.readLine();
            if (rcvLine == null) {
                rcvLine = "0";
            }
            sndLine = sndReader.readLine();
            if (sndLine == null) {
                sndLine = defaultValue;
            }
        }
        catch (IOException ex) {
            // On a read failure the send value becomes "0" while the receive value keeps whatever
            // was read before the failure.
            ex.printStackTrace();
            sndLine = "0";
        }
        String value;
        if (received) {
            value = rcvLine;
        }
        else {
            value = sndLine;
        }
        // Long.parseLong throws NumberFormatException if the chosen line is not a plain number.
        return Long.parseLong(value);
    }
    
    /**
     * With the proxy-app setting off, or no monitored packages yet, the device receive total is
     * returned. Otherwise per-uid counts are summed, but if any uid reports -1 the whole result
     * falls back to the device total, so the figure never mixes the two sources.
     */
    private long getRxBytes() {
        if (!this.isEnabled()) {
            return TrafficStats.getTotalRxBytes();
        }
        final String[] monitoredPackageArray = this.getMonitoredPackageArray();
        if (monitoredPackageArray != null && monitoredPackageArray.length > 0) {
            long total = 0L;
            for (int length = monitoredPackageArray.length, i = 0; i < length; ++i) {
                final String packageName = monitoredPackageArray[i];
                if (TrafficStats.getUidRxBytes(this.getUidByPackage(packageName)) == -1L) {
                    return TrafficStats.getTotalRxBytes();
                }
                total += TrafficStats.getUidRxBytes(this.getUidByPackage(packageName));
            }
            return total;
        }
        return TrafficStats.getTotalRxBytes();
    }
    
    /**
     * Mirrors getRxBytes for sent bytes, with the same fallback to the device total.
     */
    private long getTxBytes() {
        if (!this.isEnabled()) {
            return TrafficStats.getTotalTxBytes();
        }
        final String[] monitoredPackageArray = this.getMonitoredPackageArray();
        if (monitoredPackageArray != null && monitoredPackageArray.length > 0) {
            long total = 0L;
            for (int length = monitoredPackageArray.length, i = 0; i < length; ++i) {
                final String packageName = monitoredPackageArray[i];
                if (TrafficStats.getUidTxBytes(this.getUidByPackage(packageName)) == -1L) {
                    return TrafficStats.getTotalTxBytes();
                }
                total += TrafficStats.getUidTxBytes(this.getUidByPackage(packageName));
            }
            return total;
        }
        return TrafficStats.getTotalTxBytes();
    }
    
    private void refreshMonitoredPackages() {
        final List<String> monitoredPackages = this.getMonitoredPackages();
        String[] toArray;
        if (monitoredPackages != null && !monitoredPackages.isEmpty()) {
            // LinkedHashSet drops duplicate names while keeping first-seen order.
            final Set<String> set = new LinkedHashSet<String>(monitoredPackages);
            toArray = set.toArray(new String[0]);
        }
        else {
            toArray = new String[0];
        }
        // A single reference write publishes the new array, so readers see either the old or the
        // new one whole.
        this.monitoredPackages = toArray;
    }
    
    private void sampleSpeed() {
        ++this.tick;
        final long rxBytes = this.getRxBytes();
        final long txBytes = this.getTxBytes();
        final long currentTimeMillis = System.currentTimeMillis();
        long rxSpeed = 0L;
        long txSpeed = 0L;
        // Integer maths gives bytes per millisecond truncated, then times 1000, e.g. 5000 bytes in
        // 2000 ms gives 2 * 1000 = 2000. When two samples share a millisecond, both speeds stay 0
        // and no sample is recorded.
        if (currentTimeMillis != this.lastSampleTime) {
            rxSpeed = (rxBytes - this.lastRxBytes) / (currentTimeMillis - this.lastSampleTime) * 1000L;
            txSpeed = (txBytes - this.lastTxBytes) / (currentTimeMillis - this.lastSampleTime) * 1000L;
            // Only the receive speed feeds the top-ten list read by getLatestSpeed.
            this.addSpeedSample(rxSpeed);
        }
        this.lastSampleTime = currentTimeMillis;
        this.lastRxBytes = rxBytes;
        this.lastTxBytes = txBytes;
        final Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.what = 100;
        // Carries both speeds as one string, e.g. 1500 and 0 give "1.46 Kb/s,0 kb/s".
        obtainMessage.obj = this.formatSpeed(rxSpeed) + "," + this.formatSpeed(txSpeed);
        this.handler.sendMessage(obtainMessage);
    }
    
    @SuppressLint({ "WrongConstant" })
    private int getUidByPackage(final String packageName) {
        try {
            // Returns the package's uid, or -1 when the package is not installed.
            return this.context.getPackageManager().getApplicationInfo(packageName, 1).uid;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    public static TrafficMonitor getInstance() {
        if (TrafficMonitor.instance == null) {
            synchronized (TrafficMonitor.class) {
                if (TrafficMonitor.instance == null) {
                    TrafficMonitor.instance = new TrafficMonitor();
                }
            }
        }
        return TrafficMonitor.instance;
    }
    
    Handler handler;
    private List<Long> speedSamples;
    
    // Keeps the ten highest samples in ascending order.
    private synchronized void addSpeedSample(final Long speed) {
        if (this.speedSamples.size() < 10) {
            this.speedSamples.add(speed);
            Collections.sort(this.speedSamples);
        }
        else if (this.speedSamples.get(0) < speed) {
            this.speedSamples.remove(0);
            this.speedSamples.add(speed);
            Collections.sort(this.speedSamples);
        }
    }
    
    public synchronized long getLatestSpeed() {
        if (this.speedSamples.size() == 0) {
            return 0L;
        }
        // Top sample divided by 1024 then multiplied by 8 in integer maths, e.g. 10240 gives 80; 0
        // when no sample exists.
        return this.speedSamples.get(this.speedSamples.size() - 1) / 1024L * 8L;
    }
    
    public String formatSpeed(final Long speed) {
        // Divides by 1024 while the value is at least 1000, counting steps in i: 1500 gives 1.46
        // with i 0, so "1.46 Kb/s", and 2000000 gives about 1.91 with i 1, so "1.91 Mb/s".
        // Anything under 1000 returns "0 kb/s".
        double doubleValue = Double.valueOf(speed);
        int i = -1;
        while (doubleValue >= 1000.0) {
            doubleValue /= 1024.0;
            ++i;
        }
        if (i < 0) {
            return "0 kb/s";
        }
        return this.formatter.format(doubleValue) + " " + this.units[i] + "/s";
    }
    
    public void start() {
        // A previous task is cancelled first so a restart does not leave two schedules running.
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel(true);
        }
        // Nothing beyond that cancel happens until init has created the executor.
        if (this.executor != null) {
            synchronized (this) {
                this.speedSamples.clear();
            }
            this.lastRxBytes = this.getRxBytes();
            this.lastTxBytes = this.getTxBytes();
            this.lastSampleTime = System.currentTimeMillis();
            // The first sample runs at once, then one every two seconds.
            this.scheduledTask = this.executor.scheduleAtFixedRate(this.sampleTask, 0L, 2L, TimeUnit.SECONDS);
        }
    }
    
    public void stop() {
        // Acts only when a task was scheduled and a listener is set; tick is then reset and the
        // listener gets a zero reading directly, without going through the Handler.
        if (this.scheduledTask != null && this.listener != null) {
            this.scheduledTask.cancel(true);
            this.tick = 0L;
            this.listener.onSpeedUpdate("0 Kb/s,0 Kb/s");
            this.handler.removeCallbacks(this.sampleTask);
        }
    }
    
    @SuppressLint({ "QueryPermissionsNeeded" })
    public void init() {
        // Must run before start. The package list is refreshed on another thread, so until it
        // lands the byte counters use device totals.
        this.sampleTask = (() -> this.sampleSpeed());
        this.executor = new ScheduledThreadPoolExecutor(1);
        ExecutorUtils.post(() -> this.refreshMonitoredPackages());
    }
    
    @Nullable
    private String[] getMonitoredPackageArray() {
        return this.monitoredPackages;
    }
    
    public interface SpeedListener
    {
        void onSpeedUpdate(final String p0);
    }
}
