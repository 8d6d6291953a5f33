/*
 * Periodically probes connectivity while the VPN runs, and drives the kill switch. startCheck
 * schedules a first probe after 5 seconds and then one every 60 seconds on the main looper. Each
 * probe cancels in-flight calls, resets both LiveResult tallies and sends GET requests to three
 * fixed HTTPS URLs: through the local SOCKS port for non-GTS configs, or directly for GTS. OkHttp
 * callbacks update the shared LiveResult and then re-enter the synchronized resultGet. resultGet
 * records each finished round in LiveCollect and, when the proxy fails while direct access works,
 * counts towards stopping the VPN. stopCheck removes pending probes and clears that count.
 */
package com.dralarex.shadowsocks.netlive;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.support.IVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FobLive {

    /**
     * Adapts an OkHttp callback to one LiveResult. Both outcomes update the tally before calling
     * resultGet, so resultGet sees this answer already counted when it checks isEnd.
     */
    private static class LiveCallback implements Callback {

        LiveResult result;
        FobLive fobLive;

        public LiveCallback(FobLive fobLive, LiveResult result) {
            this.fobLive = fobLive;
            this.result = result;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            result.fail();
            fobLive.resultGet(result.mIsSock);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // Only reachability matters, so the body is closed unread and any HTTP status counts
            // as a success.
            response.close();
            result.success();
            fobLive.resultGet(result.mIsSock);
        }
    }

    /**
     * Counted rounds needed before the kill switch fires. The first probe runs at 5 seconds and
     * later ones at 60, 120, … seconds, so the tenth round starts no earlier than 540 seconds,
     * about nine minutes after startCheck.
     */
    public int MAX_FAIL_TIMES = 10;
    /**
     * Scheduled probes start on the main thread, while callbacks arrive on OkHttp dispatcher
     * threads, which is why resultGet is synchronized.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LiveResult mLocalResult;
    private final LiveResult mSockResult;
    private OkHttpClient mLocalHttpClient;
    private OkHttpClient mSockHttpClient;
    private final IVpnService mService;
    private final SsConfig mSsConfig;
    private final String[] mUrls = {
            "https://www.google.com",
            "https://www.qualcomm.com",
            "https://www.cloudflare.com",
    };

    /**
     * Rounds in which the proxy probes all failed but a direct probe succeeded. It is cleared when
     * a finished round skips the kill-switch path, and by stopCheck.
     */
    private int mFailTimes;

    public FobLive(IVpnService service, SsConfig config) {
        mSsConfig = config;
        mService = service;
        mLocalResult = new LiveResult("LocalResult", mUrls.length, false);
        mSockResult = new LiveResult("SockResult", mUrls.length, true);
        initOkHttp();
    }

    private void cancelOkHttp(OkHttpClient client) {
        Dispatcher dispatcher = client.dispatcher();
        dispatcher.cancelAll();
    }

    private void checkConnect() {
        // Each round starts from empty tallies, with the previous round's calls cancelled on both
        // clients.
        resetResult();
        if (mSsConfig.isGts()) {
            checkLocalConnect();
        } else {
            checkSockConnect();
        }
    }

    private void checkLocalConnect() {
        for (String url : mUrls) {
            Request request = getRequest(url);
            // Every URL gets its own callback, but all of them share mLocalResult. Its size equals
            // mUrls.length, so isEnd turns true with the last answer.
            mLocalHttpClient.newCall(request).enqueue(new LiveCallback(this, mLocalResult));
        }
    }

    private void checkSockConnect() {
        for (String url : mUrls) {
            Request request = getRequest(url);
            mSockHttpClient.newCall(request).enqueue(new LiveCallback(this, mSockResult));
        }
    }

    private void initOkHttp() {
        if (mLocalHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            mLocalHttpClient = builder
                    .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .callTimeout(10, TimeUnit.SECONDS)
                            .cache(null).build();
        }
        if (mSockHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            mSockHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .cache(null)
                    .proxy(new Proxy(Proxy.Type.SOCKS,
                            new InetSocketAddress("127.0.0.1", mSsConfig.getLocalPort()))).build();
        }
    }

    private void resetResult() {
        cancelOkHttp(mLocalHttpClient);
        cancelOkHttp(mSockHttpClient);
        mLocalResult.reset();
        mSockResult.reset();
    }

    synchronized void resultGet(boolean isSock) {
        // Ready when the proxy round has every answer or, for GTS, when the direct round does. &&
        // binds tighter than ||.
        boolean shouldCheckSuccess = (
                mSockResult.isEnd() || mSsConfig.isGts() && mLocalResult.isEnd());
        if (shouldCheckSuccess) {
            if (mSsConfig.isGts()) {
                LiveCollect.get().checkResult(mLocalResult);
            } else if (isSock) {
                LiveCollect.get().checkResult(mSockResult);
            }
            if (!mSsConfig.isGts() && !mSockResult.mIsSuccess && mSsConfig.killSwitchStopVpn) {
                // First failing proxy round: launch the direct probes. start() can follow the
                // enqueue safely because their callbacks block on this synchronized method until
                // it returns.
                if (!mLocalResult.mStart) {
                    LogUtils.w("checkLocalConnect");
                    checkLocalConnect();
                    mLocalResult.start();
                } else {
                    // Later calls come from direct callbacks, and only the one that completes a
                    // direct round with at least one success counts. Example: proxy 0 of 3, then
                    // direct fail, success, success; the third direct answer ends the round and
                    // mFailTimes rises by one.
                    if (mLocalResult.isEnd() && mLocalResult.mIsSuccess) {
                        // proxy failed while the direct network works: count towards the kill switch
                        mFailTimes++;
                        if (mFailTimes >= MAX_FAIL_TIMES) {
                            LogUtils.w("check Kill Switch !!!!!!!!!! to disconnect Vpn");
                            if (mService != null) {
                                LiveCollect.get().killSwitchExit();
                                mService.stopRunnerIfRunning(true, Constants.StopReason.KILL_SWITCH);
                            }
                        }
                    }
                }
            } else {
                // Reached for GTS, for a proxy success, or with the kill switch off. A single
                // proxy success restarts the count from zero.
                mFailTimes = 0;
            }
        }
    }

    public void startCheck() {
        LiveCollect.get().initLiveCheck(mSsConfig);
        // One-off early probe. The runnable below reposts itself every 60 seconds until stopCheck
        // removes it.
        mHandler.postDelayed(this::checkConnect, 5 * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnect();
                mHandler.postDelayed(this, 60 * 1000);
            }
        }, 60 * 1000);
    }

    public void stopCheck() {
        // A null token removes every pending callback and message on this handler, which ends the
        // 60 second loop.
        mHandler.removeCallbacksAndMessages(null);
        resetResult();
        mFailTimes = 0;
        LiveCollect.get().disConnect();
    }

    private Request getRequest(String url) {
        // The header asks the server to close the connection after replying, so each probe opens a
        // fresh connection instead of reusing a pooled one.
        return new Request.Builder().url(url)
                .addHeader("Connection", "close")
                .get().build();
    }

    public VpnLiveInfo getLastLiveInfo() {
        // Delegates to LiveCollect, which returns the stored record and clears it.
        return LiveCollect.get().getLiveInfoToUpload();
    }
}
