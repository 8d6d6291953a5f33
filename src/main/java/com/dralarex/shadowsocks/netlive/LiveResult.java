/*
 * Tallies the answers to one round of probe requests. Size is the number of requests, each answer
 * adds to the fail or success count, and the round ends when the two counts add up to size.
 */
package com.dralarex.shadowsocks.netlive;

import com.tordevio.core.log.LogUtils;

import java.util.Locale;

/**
 * 测试线路结果
 */
public class LiveResult {

    public boolean mIsSock;
    public boolean mIsSuccess;
    public boolean mStart;
    private String mTag;
    private int mSize;
    public int mFailTimes;
    public int mSuccessTimes;

    public LiveResult(String tag, int size, boolean isSock) {
        mTag = tag;
        mSize = size;
        mIsSock = isSock;
    }

    public synchronized void fail() {
        mFailTimes++;
        if (mFailTimes == mSize) {
            // Reaching size means every probe failed. Once any probe succeeds mIsSuccess stays
            // true, so one success out of three makes the round a success.
            mIsSuccess = false;
        }
        LogUtils.i(String.format(Locale.US, "tag : %s , check live fail , times = %d , size = %d", mTag, mFailTimes, mSize));
    }

    public void reset() {
        mIsSuccess = false;
        mFailTimes = 0;
        mSuccessTimes = 0;
        // mStart marks that the direct round was launched in the current check; FobLive reads it
        // so direct probes are launched only once per round.
        mStart = false;
    }

    public synchronized void success() {
        mIsSuccess = true;
        mSuccessTimes++;
        LogUtils.i(String.format("tag : %s , check live success", mTag));
    }

    // 已经获取到result了
    public boolean isEnd() {
        return mFailTimes + mSuccessTimes == mSize;
    }

    public void start() {
        mStart = true;
    }
}
