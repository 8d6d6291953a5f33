/*
 * Keeps one process-wide record of probe results for the current VPN session and saves it as JSON
 * in global preferences after every update. initLiveCheck starts a record, checkResult and
 * killSwitchExit update and save it, and disConnect saves it a last time and drops it.
 * getLiveInfoToUpload reads the saved record back and clears the stored entry.
 */
package com.dralarex.shadowsocks.netlive;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.tordevio.core.util.PrefsUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

public class LiveCollect {

    private static final String VPN_LIVE_KEY = "vpn_live_key";
    /**
     * volatile lets the double-checked locking in get() publish a fully built instance.
     */
    private static volatile LiveCollect singleton;
    private VpnLiveInfo mLiveInfo;
    private long mStartTime;

    private LiveCollect() {
    }

    public static LiveCollect get() {
        if (singleton == null) {
            synchronized (LiveCollect.class) {
                if (singleton == null) {
                    singleton = new LiveCollect();
                }
            }
        }
        return singleton;
    }

    private void saveLiveInfo() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        // Both values are in seconds. Example: a session started at 1,000,000 ms and saved at
        // 1,090,500 ms gets a duration of 90, because integer division drops the remainder.
        mLiveInfo.logTime = ServerTimeUtils.currentTimeMillis() / 1000;
        mLiveInfo.duration = (ServerTimeUtils.currentTimeMillis() - mStartTime) / 1000;
        LogUtils.i("collect Result => " + mLiveInfo);
        // Overwrites the previous snapshot, so only the latest state of the session is kept.
        PrefsUtils.putGlobalValue(VPN_LIVE_KEY, JsonUtils.toJson(mLiveInfo));
    }

    public void checkResult(LiveResult result) {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        mLiveInfo.checkTimes++;
        if (result.mIsSuccess) {
            mLiveInfo.successTimes++;
        }
        mLiveInfo.lastTimeSuccess = result.mIsSuccess;
        saveLiveInfo();
    }

    public void disConnect() {
        saveLiveInfo();
        // Dropping the record turns later checkResult and killSwitchExit calls into logged no-ops
        // until initLiveCheck runs again.
        mLiveInfo = null;
    }

    public VpnLiveInfo getLiveInfoToUpload() {
        VpnLiveInfo lastLiveInfo = JsonUtils.fromJsonString(
                (String) PrefsUtils.getGlobalValue(VPN_LIVE_KEY, ""), VpnLiveInfo.class);
        if (lastLiveInfo != null) {
            // The entry is cleared only after a record parses, so each saved record is handed out
            // once.
            PrefsUtils.putGlobalValue(VPN_LIVE_KEY, "");
        }
        return lastLiveInfo;
    }

    public void initLiveCheck(SsConfig config) {
        // A new record resets all counters. The mode label checks GTS first, then Trojan, then
        // WebSocket, falling back to plain Shadowsocks.
        mLiveInfo = new VpnLiveInfo();
        mLiveInfo.serverIp = config.host;
        if (config.isGts()) {
            mLiveInfo.connectMode = "gts-" + config.getGtsInfo().getProto();
        } else if (config.isTrojan()) {
            mLiveInfo.connectMode = "trojan";
        } else if (config.isWebSocket()) {
            mLiveInfo.connectMode = "ssw";
        } else {
            mLiveInfo.connectMode = "ss-all";
        }
        mStartTime = ServerTimeUtils.currentTimeMillis();
    }

    public void killSwitchExit() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        mLiveInfo.killSwitchExit = true;
        saveLiveInfo();
    }
}
