/*
 * Runs ping probes for lists of lines in named groups on one shared thread pool and calls a
 * listener once every line of a group has reported back. startPingGroup registers a PingGroup
 * holding a count equal to the list size, then submits one PingTask per line. Each task posts a
 * PingResultEvent through EventBus, and onPingResult, running on the main thread, takes the task
 * off pingList, lowers its group's count and fires the callback at zero. pingList and groupMap are
 * shared between submitting threads and that handler; emptying them makes any late results count
 * for nothing.
 */
package com.melnovio.common.line.ping;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.entity.LineInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class PingManager {

    // cpu核数
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // 核心线程数
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    // 最大线程数
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    // 空闲线程存活的时间
    private static final int KEEP_ALIVE_SECONDS = 10;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * manager to another thread.
     */
    private static volatile PingManager instance = null;
    private Executor executor;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds every submitted task still awaiting its result; onPingResult counts an event only if
     * its task can be removed from here.
     */
    private List<PingTask> pingList;
    /**
     * Keyed by group name; while an entry exists, another group of the same name cannot start.
     */
    private Map<String, PingGroup> groupMap;

    private PingManager() {
        // Needed for onPingResult to receive the events tasks post; as a singleton this registers
        // once.
        EventBus.getDefault().register(this);
        BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>();
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "PingTask #" + count.getAndIncrement());
            }
        };

        // With 4 cores this gives 5 core threads and 9 max threads. The queue is unbounded, so
        // threads beyond the core count never start and no queued task is dropped; every task
        // runs and posts an event.
        executor = new ThreadPoolExecutor(// 参数设置
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                poolWorkQueue,
                threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());
        groupMap = new ConcurrentHashMap<>();
        pingList = new CopyOnWriteArrayList<>();
    }

    /**
     * ipaddr is preferred and https_host is the fallback. Tasks stay in pingList until their
     * result arrives or cancelAll or clearGroups clears it.
     */
    private void submitPing(@NonNull String groupName, LineInfo line) {
        final String host = TextUtils.isEmpty(line.ipaddr) ? line.https_host : line.ipaddr;
        PingTask pingTask = new PingTask(host, line, groupName);
        // Listed before execute so that a fast result cannot reach onPingResult before its task is
        // in the list, which would make it be ignored.
        pingList.add(pingTask);
        executor.execute(pingTask);
    }

    public static PingManager getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two racing threads from each building one.
        if (instance == null) {
            synchronized (PingManager.class) {
                if (instance == null) {
                    instance = new PingManager();
                }
            }
        }
        return instance;
    }

    public void startPingAll(List<LineInfo> lineList, GroupFinishListener listener) {
        // All callers share the single name "allLines", so a second call is rejected until the
        // first finishes or is cleared.
        startPingGroup("allLines", lineList, listener);
    }

    public void cancelAll() {
        // A task reads its flag only when run starts, so a ping already in progress still finishes
        // and posts, and that event is dropped because the list is emptied below.
        for (PingTask task : pingList) {
            if (task != null) {
                task.setCancelled(true);
            }
        }
        pingList.clear();
        groupMap.clear();
    }


    public void startPingGroup(@NonNull String groupName, List<LineInfo> lineList, GroupFinishListener callback) {
        // No group starts while the VPN is both prepared and connected.
        if (ConnectManager.getInstance().isVpnPrepared() && ConnectManager.getInstance().isGtsConnected()) {
            LogUtils.w(TAG, "startPingGroup but is Connected");
            return;
        }
        if (ListUtils.isEmpty(lineList)) {
            LogUtils.w(TAG, "startPingGroup but Lines is empty groupName = " + groupName);
            return;
        }
        // A repeated name is refused outright, so the second caller's callback never fires.
        if (groupMap.get(groupName) != null) {
            LogUtils.w(TAG, String.format("startPingGroup same groupName %s not finish = ", groupName));
            return;
        }
        LogUtils.i(TAG, String.format(Locale.US, "startPingGroup groupName %s ping size = %d ", groupName, lineList.size()));
        // Every line below submits exactly one task, so with 3 lines remaining starts at 3 and the
        // third counted result fires onFinish.
        PingGroup group = new PingGroup(lineList, callback, lineList.size());
        // Stored before any task is submitted so that every result finds its group.
        groupMap.put(groupName, group);
        List<LineInfo> pingCacheList = new ArrayList<>();
        // Lines without a cached test are submitted first and cached ones after; for A(cached), B,
        // C(cached) the order is B, A, C, though with several pool threads they may run side by
        // side.
        for (LineInfo line : lineList) {
            if (!line.hasTestCache) {
                submitPing(groupName, line);
            } else {
                pingCacheList.add(line);
            }
        }
        for (LineInfo line : pingCacheList) {
            submitPing(groupName, line);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPingResult(PingResultEvent event) {
        // A task of a cancelled or cleared group is no longer listed; its result counts for no
        // group, not even a new one of the same name.
        if (!pingList.remove(event.task)) {
            return;
        }
        // The event's domain carries the task's group name, so this finds the group the task was
        // started for.
        PingGroup loadingCount = groupMap.get(event.domain);
        if (loadingCount != null) {
            // Safe without locking because every event is handled on the main thread.
            loadingCount.remaining--;
            if (loadingCount.remaining == 0) {
                if (loadingCount.callback != null) {
                    loadingCount.callback.onFinish();
                }
                // Removing the finished group frees its name for a new start.
                groupMap.remove(event.domain);
            }
        } else {
            groupMap.remove(event.domain);
        }
    }

    /**
     * Tasks run directly on this pool are not in pingList, so their events are ignored here.
     */
    public Executor getExecutor() {
        return this.executor;
    }

    /**
     * The group name is the line id as text, so pinging a line again while its ping is still
     * pending is refused.
     */
    public void startPingLine(LineInfo line, GroupFinishListener listener) {
        startPingGroup(
                String.valueOf(line.id),
                Collections.singletonList(line),
                listener);
    }

    /**
     * Running tasks continue, but their later events count for no group, so those callbacks never
     * fire.
     */
    public void clearGroups() {
        pingList.clear();
        groupMap.clear();
    }

    private static class PingGroup {
        List<LineInfo> lines;
        GroupFinishListener callback;
        /**
         * Counts results still awaited; changed only by onPingResult.
         */
        int remaining;

        PingGroup(List<LineInfo> lines, GroupFinishListener callback, int remaining) {
            this.lines = lines;
            this.callback = callback;
            this.remaining = remaining;
        }
    }

    /**
     * onFinish runs on the main thread once every task of the group has reported; it is not called
     * when the group is cancelled or cleared.
     */
    public interface GroupFinishListener {
        void onFinish();
    }
}
