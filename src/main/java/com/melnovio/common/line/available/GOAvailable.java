/*
 * Keeps one running Result guarded by this object's monitor. onTestStart marks lines tested and
 * pending, onTestResult and onTestCanceled settle them, and both of these call notifyAll to wake
 * getTestLinesBlocking. Readers never get the live Result: both getters return a copy made under
 * the same lock, so a snapshot stays fixed while later probes report. The single instance is
 * reached through Companion.getShared(), and the three reporting methods are package-private.
 */
package com.melnovio.common.line.available;

import com.melnovio.common.line.entity.LineInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Record of the line probes: TikAvailable reports each TCP probe (available, excluded, or
 * cancelled while pending, with its time), the post-connect HTTP check reports failed lines.
 * Connect and host selection read a copy through getTestLinesNow().
 */
public class GOAvailable {
    public static final Companion Companion = new Companion();
    private static final GOAvailable shared = new GOAvailable();

    public static final class Companion {
        public GOAvailable getShared() {
            return shared;
        }
    }

    /** Settings of the blocking read: how long it waits for the running test. */
    public static final class StopTcpTestPb {
        /**
         * Volatile because the setter takes no lock. A value of zero or less makes
         * getTestLinesBlocking return at once, since the remaining time starts at or below zero.
         */
        private volatile int timeoutMillis = 3000;

        public void setTimeoutMillis(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }
    }

    private final StopTcpTestPb stopTcpTest = new StopTcpTestPb();
    /**
     * Never replaced and never cleared here, so the sets keep growing across test batches and only
     * beginTime is reset.
     */
    private final Result current = new Result();
    /** lineId -> start time of its probe still pending. */
    private final Map<Integer, Long> pending = new HashMap<>();

    synchronized void onTestStart(List<LineInfo> lines) {
        long now = System.currentTimeMillis();
        // Reset only when nothing is pending. If batch A starts at t=0 and batch B at t=50 before
        // A settles, beginTime stays 0.
        if (pending.isEmpty()) {
            current.beginTime = now;
        }
        for (LineInfo line : lines) {
            // A line started again while still pending takes the new start time, so its ping is
            // measured from the later start.
            pending.put(line.id, now);
            current.tested.add(line.id);
        }
    }

    synchronized void onTestResult(int lineId, boolean success) {
        long now = System.currentTimeMillis();
        // start is null when the line was never started, or was already settled or cancelled. The
        // result is then recorded without a ping.
        Long start = pending.remove(lineId);
        // A late result overrides an earlier cancel.
        current.cancelLines.remove(lineId);
        if (success) {
            current.availableLines.add(lineId);
            // The available and excluded sets stay disjoint, and the latest report for a line
            // wins.
            current.excludeLlines.remove(lineId);
            if (start != null) {
                // A probe started at 1000 ms and reported at 1180 ms stores a ping of 180.
                current.pingTime.put(lineId, now - start);
            }
        } else {
            current.excludeLlines.add(lineId);
            current.availableLines.remove(lineId);
            // A failure also drops any ping left from an earlier success.
            current.pingTime.remove(lineId);
        }
        // Follows the latest report of any line, so getTotalTime runs from the batch start to the
        // last result.
        current.endTime = now;
        // Wakes blocked readers so they can check again whether pending is empty.
        notifyAll();
    }

    synchronized void onTestCanceled() {
        // Only lines still pending move to cancelLines, and settled lines keep their result.
        // Clearing pending lets a blocked reader return at once.
        current.cancelLines.addAll(pending.keySet());
        pending.clear();
        notifyAll();
    }

    public synchronized void setHttpExclueLines(int lineId) {
        // The line stays in availableLines, and getReleaseAvailable and getReleaseExclude apply
        // the HTTP exclusion.
        current.httpExcludeLines.add(lineId);
    }

    public synchronized Result getTestLinesNow() {
        return new Result(current);
    }

    public StopTcpTestPb getStopTcpTestPb() {
        return stopTcpTest;
    }

    /**
     * Waits until no probe is pending, at most the StopTcpTestPb timeout, then returns what the
     * probes found so far.
     */
    public synchronized Result getTestLinesBlocking() throws InterruptedException {
        // The deadline is fixed on entry, so after an early wake-up the wait lasts only for the
        // time left. wait releases the lock so reports can arrive meanwhile.
        long end = System.currentTimeMillis() + stopTcpTest.timeoutMillis;
        // left must be positive, because wait(0) would wait with no limit. With a 3000 ms timeout
        // and a result at 1200 ms that leaves lines pending, it waits again for about 1800 ms.
        for (long left; !pending.isEmpty() && (left = end - System.currentTimeMillis()) > 0; ) {
            wait(left);
        }
        // On timeout, lines still pending appear only in tested, and in none of the available,
        // excluded or cancelled sets.
        return new Result(current);
    }

    /**
     * Getters return the snapshot's own collections, so a caller can change its snapshot but never
     * the live record.
     */
    public static class Result implements ILineQuality {
        final Set<Integer> tested = new HashSet<>();
        final Set<Integer> availableLines = new HashSet<>();
        final Set<Integer> excludeLlines = new HashSet<>();
        final Set<Integer> cancelLines = new HashSet<>();
        final Set<Integer> httpExcludeLines = new HashSet<>();
        final Map<Integer, Long> pingTime = new HashMap<>();
        long beginTime;
        long endTime;

        Result() {
        }

        /**
         * Each collection is new, and its Integer and Long elements are immutable, so later
         * changes to the source do not reach the copy.
         */
        Result(Result from) {
            tested.addAll(from.tested);
            availableLines.addAll(from.availableLines);
            excludeLlines.addAll(from.excludeLlines);
            cancelLines.addAll(from.cancelLines);
            httpExcludeLines.addAll(from.httpExcludeLines);
            pingTime.putAll(from.pingTime);
            beginTime = from.beginTime;
            endTime = from.endTime;
        }

        public Set<Integer> getAvailableLines() {
            return availableLines;
        }

        public Set<Integer> getExcludeLlines() {
            return excludeLlines;
        }

        public Set<Integer> getCancelLines() {
            return cancelLines;
        }

        public Set<Integer> getHttpExcludeLines() {
            return httpExcludeLines;
        }

        public Map<Integer, Long> getPingTime() {
            return pingTime;
        }

        @Override
        public Set<Integer> getAllExcludeLine() {
            // The getAll* views return only the TCP results, while the getRelease* views merge in
            // the HTTP exclusions.
            return excludeLlines;
        }

        @Override
        public Set<Integer> getAllCanceledLine() {
            return cancelLines;
        }

        @Override
        public Set<Integer> getAllAvailableLine() {
            return availableLines;
        }

        /** Available lines that the HTTP check has not excluded. */
        @Override
        public Set<Integer> getReleaseAvailable() {
            Set<Integer> set = new HashSet<>(availableLines);
            set.removeAll(httpExcludeLines);
            return set;
        }

        @Override
        public Set<Integer> getAllHttpExcludeLine() {
            return httpExcludeLines;
        }

        /** Lines excluded by either the TCP probe or the HTTP check. */
        @Override
        public Set<Integer> getReleaseExclude() {
            Set<Integer> set = new HashSet<>(excludeLlines);
            set.addAll(httpExcludeLines);
            return set;
        }

        @Override
        public int getTotalLine() {
            // Counts every distinct line ever started, including pending and cancelled ones.
            return tested.size();
        }

        @Override
        public Long getPingTime(int lineId) {
            return pingTime.get(lineId);
        }

        @Override
        public long getTotalTime() {
            // Gives 0 when the last report predates the current batch. For example, beginTime
            // reset to 5000 while endTime is still 4000 gives 0, and begin 1000 with end 4000
            // gives 3000.
            return endTime > beginTime ? endTime - beginTime : 0;
        }
    }
}
