/*
 * Rejects repeats of an action within a time window. Each key is either a caller-given tag or, by
 * default, the calling method's name. Each key maps to a record of its last accepted time in an
 * unsynchronized per-instance map, and clearRecords forgets every key.
 */
package com.tordevio.core.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 重复性拦截器，用于拦截在指定 TimeInterval 内重复操作
 */
public class RepeatGuard {
    private Map<String, TimedRecord> lastIntervals = new HashMap<String, TimedRecord>();


    public boolean isRepeated(Object tag, int defaultInterval) {
        String callerTag = null;
        if (tag == null) {
            //默认使用调用栈中首个RepeatGuard之外的帧信息（即isRepeated方法的调用者）为鉴别标识
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Starting at index 2 passes over the stack-capture frames, and the loop then skips
            // every RepeatGuard frame, so the overloads resolve to the outside caller. Only the
            // method name is kept, so same-named methods in different classes share one record.
            int index = 2;
            while (index < stack.length - 1
                    && RepeatGuard.class.getName().equals(stack[index].getClassName())) {
                index++;
            }
            StackTraceElement callerElement = stack[index];
            callerTag = callerElement.getMethodName();
        } else {
            callerTag = tag.toString();
        }
        TimedRecord timedRecord = lastIntervals.get(callerTag);
        if (timedRecord == null) {
            // A key's interval is fixed when the key is first seen, and the interval passed on
            // later calls for that key has no effect.
            timedRecord = new TimedRecord(defaultInterval);
            lastIntervals.put(callerTag, timedRecord);
        }
        return timedRecord.checkAndUpdate();
    }

    public boolean isRepeated() {
        return isRepeated(null);
    }

    public boolean isRepeated(int interval) {
        return isRepeated(null, interval);
    }

    public boolean isRepeated(Object tag) {
        return isRepeated(tag, TimedRecord.DEFAULT_INTERVAL);
    }

    public void clearRecords() {
        lastIntervals.clear();
    }


    /**
     * 某个调用点 TimeInterval 上一次的调用时间
     */
    private class TimedRecord {

        private int interval;

        public static final int DEFAULT_INTERVAL = 1000;

        private long lastTime = 0;

        public TimedRecord(int interval) {
            this.interval = interval;
        }

        public boolean checkAndUpdate() {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            // lastTime starts at 0, so a key's first call passes. For example, with interval 1000,
            // calls at t, t+800 and t+1001 return false, true and false, and the rejected call
            // does not move lastTime.
            if (currentTime - lastTime > interval) {
                lastTime = currentTime;
                return false;
            }
            return true;
        }
    }
}
