/*
 * Tracks monotonic time since the last reset or successful tick with SystemClock.elapsedRealtime,
 * and every method synchronizes on the instance.
 */
package com.melnovio.common.utils;

import android.os.SystemClock;

public class ElapsedTimer
{
    private final long interval;
    private volatile long lastTime;
    
    public ElapsedTimer(final long interval) {
        // lastTime starts at zero, which is boot on this clock, so the first check passes once
        // uptime reaches the interval.
        this.lastTime = 0L;
        this.interval = interval;
    }
    
    public boolean isIntervalElapsed() {
        synchronized (this) {
            return SystemClock.elapsedRealtime() - this.lastTime >= this.interval;
        }
    }
    
    public long getElapsed() {
        synchronized (this) {
            return SystemClock.elapsedRealtime() - this.lastTime;
        }
    }
    
    public void reset() {
        synchronized (this) {
            this.lastTime = SystemClock.elapsedRealtime();
        }
    }
    
    /**
     * Tests and moves lastTime in one locked step, e.g. interval 1000 and lastTime 4200: at 5000
     * it returns false, at 5300 it returns true and lastTime becomes 5300.
     */
    public boolean tryTick() {
        synchronized (this) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            if (elapsedRealtime - this.lastTime >= this.interval) {
                this.lastTime = elapsedRealtime;
                return true;
            }
            return false;
        }
    }
}
