/*
 * Keeps one shared instance holding two collections of line ids: an excluded set that availability
 * results change, and a map of recently used ids stamped with their time of use, which expire
 * after three minutes. applyResult and syncLineList change the excluded set and call
 * onExcludedChanged only when an add or remove took effect. recordUse stamps an id and prunes old
 * stamps. getAvailableNodes joins both into one list. A separate blocked set is used only by
 * blockId and isBlocked and touches neither of the others.
 */
package com.melnovio.common.connect;

import androidx.annotation.Nullable;

import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.entity.RegionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 描述: 可用线路缓存
 */
public class AvailableLineCache {

    /**
     * 线路使用时间 分钟
     */
    private static final long MAX_AVAILABLE_LINE_TIME_MINUTE = 3;

    /**
     * Created eagerly and returned by getInstance; the private constructor keeps it the only
     * instance.
     */
    private static final AvailableLineCache instance = new AvailableLineCache();

    /**
     * 使用时间
     */
    private final Map<Integer, Long> usedAt = new HashMap<>();

    /**
     * 排除列表
     */
    private final Set<Integer> excludedIds = new HashSet<>();

    private AvailableLineCache() {
    }

    /**
     * 应用结果
     */
    public void applyResult(GOAvailable.Result result) {
        // Any throwable is printed and swallowed, so ids moved before the failure stay moved and
        // onExcludedChanged is not called.
        try {
            int changed = 0;
            for (Integer id : result.getReleaseExclude()) {
                // Set add and remove return true only when the set changed, so a null or an id
                // already in the wanted state adds nothing to the count.
                if (id != null && excludedIds.add(id)) {
                    changed++;
                }
            }
            for (Integer id : result.getReleaseAvailable()) {
                if (id != null && excludedIds.remove(id)) {
                    changed++;
                }
            }
            // Example: releaseExclude [3, 3] and releaseAvailable [7], with 7 not excluded, give
            // changed 1, because the second 3 and the 7 are no-ops.
            if (changed > 0) {
                onExcludedChanged(excludedIds);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * 同步线路列表
     */
    private void syncLineList(Set<Integer> validLineIds) {
        // The sizes before and after are compared because removing through the iterator gives no
        // count.
        int lastSize = excludedIds.size();

        Iterator<Integer> iterator = excludedIds.iterator();
        while (iterator.hasNext()) {
            Integer id = iterator.next();
            // Ids that appear in validLineIds are dropped from the excluded set; ids not in it
            // stay.
            if (validLineIds.contains(id)) {
                iterator.remove();
            }
        }

        int newSize = excludedIds.size();
        if (lastSize != newSize) {
            onExcludedChanged(excludedIds);
        }
    }

    /**
     * 排除列表变更
     */
    private void onExcludedChanged(Set<Integer> excludedIds) {
    }

    /**
     * 排除列表与未过期的已用线路
     */
    public List<Integer> getAvailableNodes(Set<Integer> validLineIds, @Nullable RegionList.Region region) {
        ArrayList<Integer> availableNodes = new ArrayList<>();
        try {
            syncLineList(validLineIds);
            // Excluded ids go first, then fresh used ids; the list is not deduplicated, so an id
            // in both appears twice.
            availableNodes.addAll(excludedIds);

            long currentTime = System.currentTimeMillis();
            long timeoutTime = getTtlMillis();
            Iterator<Map.Entry<Integer, Long>> iterator = usedAt.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Long> entry = iterator.next();
                // With the three-minute TTL, a stamp 179999 ms old is kept and one exactly 180000
                // ms old is removed here, while evictExpired's > test keeps that exact case.
                if (currentTime - entry.getValue() < timeoutTime) {
                    availableNodes.add(entry.getKey());
                } else {
                    iterator.remove();
                }
            }
        } catch (Throwable ignore) {
            // On a throwable the partly filled list is still returned.
            ignore.printStackTrace();
        }
        return availableNodes;
    }

    /**
     * 剔除已连接超时的线路
     */
    private void evictExpired() {

        // Only the used-at map is pruned; the excluded set is left alone.
        Iterator<Map.Entry<Integer, Long>> iterator = usedAt.entrySet().iterator();
        long currentTime = System.currentTimeMillis();
        long timeoutTime = getTtlMillis();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> entry = iterator.next();
            if (currentTime - entry.getValue() > timeoutTime) {
                iterator.remove();
            }
        }
    }

    /**
     * 记录已用线路
     */
    public void recordUse(int id) {
        // The stamp is written before pruning, so the new entry, zero ms old, is never evicted by
        // this call.
        usedAt.put(id, System.currentTimeMillis());
        try {
            evictExpired();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * 获取线路缓存的过期时间
     */
    private long getTtlMillis() {
        // Three minutes converts to 180000 ms.
        return TimeUnit.MINUTES.toMillis(MAX_AVAILABLE_LINE_TIME_MINUTE);
    }

    public static AvailableLineCache getInstance() {
        return instance;
    }

    /**
     * Separate from the excluded and used-at data; ids are only ever added here, never removed.
     */
    private final Set<Integer> blockedIds = new HashSet<>();

    public void blockId(int id) {
        blockedIds.add(id);
    }

    public boolean isBlocked(int id) {
        return blockedIds.contains(id);
    }
}
