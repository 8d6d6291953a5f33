/*
 * Runs an abstract VPN service that keeps a connection state machine and reports it to bound
 * clients through a binder. A client registers a callback and calls start or stop. Start clears
 * persisted timestamps, stores a fresh random connect token and, unless a start or stop is already
 * under way, hands over to the subclass's startRunner. Progress comes back through changeState and
 * changeProcess: intoState records the state at once, runs the subclass hooks, then posts the
 * client notification to the main thread, where the state field is updated.
 */
package com.dralarex.shadowsocks;

import android.content.Context;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.utils.StoreUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.operator.SsOperator;

import java.util.UUID;

public abstract class BaseService extends VpnService implements SsCallback {

    /**
     * State as applied by the runnable that intoState posts to the main thread, so it lags
     * latestState until that runnable runs; getSSState and the notification check read it.
     */
    protected volatile int state = Constants.State.INIT;

    /**
     * Last state passed to intoState, set at once on the calling thread. The start and stop
     * guards read it.
     */
    private volatile int latestState = Constants.State.INIT;

    /**
     * Most recently registered callback; status and process messages reach only this one, while
     * updateLiveInfo and updateTrafficRate go to every entry of callbacks.
     */
    protected IShadowsocksCallback callback = null;
    /**
     * Lets the broadcasts skip beginBroadcast when it is zero; it is changed under a lock on
     * callbacks.
     */
    private volatile int callbacksCount = 0;
    private RemoteCallbackList<IShadowsocksCallback> callbacks = new RemoteCallbackList<>();
    protected Handler handler = new Handler(Looper.getMainLooper());

    IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {

        @Override
        public void registerCallback(IShadowsocksCallback cb) throws RemoteException {
            // The single callback is replaced even if cb is null or register fails, while the
            // count rises only when register returns true.
            BaseService.this.callback = cb;
            if (cb != null && callbacks.register(cb)) {
                synchronized (callbacks) {
                    callbacksCount += 1;
                }
            }
        }

        @Override
        public void start(SsConfig ssConfig, Bundle bundle) {
            // The bundle is unparcelled with this service's class loader so custom Parcelable
            // values in it can be resolved.
            if (bundle != null) bundle.setClassLoader(this.getClass().getClassLoader());
            // Persisted state, timestamps and token are reset before the guard below, so even a
            // rejected start clears them.
            StoreUtils.deleteKey(Constants.StoreKeys.CURRENT_STATE);
            StoreUtils.deleteKey(Constants.StoreKeys.CONNECTED_BEGIN_MS_LONG);
            StoreUtils.deleteKey(Constants.StoreKeys.DISCONNECTED_MS_LONG);
            StoreUtils.putString(Constants.StoreKeys.CUSTOM_CONNECT_TOKEN, UUID.randomUUID().toString());

            //正在启动 或者 正在停止 直接回调ERROR !!
            if (latestState == Constants.State.CONNECTING || latestState == Constants.State.STOPPING) {
                LogUtils.e("error:start failed.." + latestState);
                callStatus(Constants.State.ERROR);
                return;
            }

            startRunner(ssConfig, bundle);
        }

        @Override
        public void stop() {
            // The disconnect time is written even when vpnStop then ignores the request.
            StoreUtils.putLong(Constants.StoreKeys.DISCONNECTED_MS_LONG, System.currentTimeMillis());
            vpnStop(Constants.StopReason.MANUALLY);
        }

        @Override
        public void unregisterCallback() throws RemoteException {
            // Only the last registered callback is removed; others remain in callbacks and keep
            // receiving broadcasts.
            if (callback != null && callbacks.unregister(callback)) {
                synchronized (callbacks) {
                    callbacksCount -= 1;
                }
            }
            callback = null;
        }

        @Override
        public int changeModel(String route) {
            return SsOperator.get().changeRoute(route);
        }

        @Override
        public String getModel() throws RemoteException {
            return SsOperator.get().getRoute();
        }

        @Override
        public int getState() {
            return BaseService.this.getSSState();
        }
    };

    //处理Shadowsocks可执行文件的消息
    @Override
    public void changeProcess(String msg) {

        // Routes process messages by prefix: ERROR_HEAD is forwarded and moves the state to ERROR,
        // SSW_EXP_HEAD is only forwarded, ERROR_RETRY kills the process with CONNECTING and then
        // forwards; any other message is only logged, and null or empty input is dropped.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        LogUtils.i("changeProcess => " + msg);
        if (msg.startsWith(Constants.ERROR_HEAD)) {
            callChange(msg);
            changeState(Constants.State.ERROR);
        } else if (msg.startsWith(Constants.SSW_EXP_HEAD)) {
            callChange(msg);
        } else if (msg.startsWith(Constants.ERROR_RETRY)) {
            SsOperator.get().killProcess(Constants.State.CONNECTING);
            callChange(msg);
        }
    }

    /**
     * While state is CONNECTED the answer depends on whether the process is alive, giving DEAD
     * otherwise; the state field itself is not changed.
     */
    public int getSSState() {
        if (state == Constants.State.CONNECTED) {
            boolean status = SsOperator.get().isSsProcessAlive();
            return status ? Constants.State.CONNECTED : Constants.State.DEAD;
        }
        return state;
    }

    protected void intoState(int state, String msg) {
        intoState(state, msg, null);
    }

    protected void intoState(int state, Bundle bundle) {
        intoState(state, null, bundle);
    }

    /**
     * Ignored while latestState is CONNECTING or STOPPING; otherwise stopRunner is asked to stop
     * the service as well.
     */
    protected void vpnStop(int reason) {
        if (latestState != Constants.State.CONNECTING && latestState != Constants.State.STOPPING) {
            stopRunner(true, reason);
        }
    }

    /**
     * Runs on the calling thread: latestState, then the persisted state, then hooks. CONNECTING
     * calls onPreStartState; CONNECTED stores the start time and calls onStartState; ERROR, DEAD,
     * SYSTEM_ERROR and SSW_TIME_OUT store the disconnect time and call onStopState; other states
     * are only persisted and notified.
     */
    protected void intoState(final int s, String msg, Bundle bundle) {

        LogUtils.w("changeState = " + s + " | msg = " + msg);
        latestState = s;
        //持久化
        StoreUtils.putInt(Constants.StoreKeys.CURRENT_STATE, s);
        if (s == Constants.State.CONNECTING) {
            onPreStartState(bundle);
        }
        if (s == Constants.State.CONNECTED) {
            StoreUtils.putLong(Constants.StoreKeys.CONNECTED_BEGIN_MS_LONG, System.currentTimeMillis());
            onStartState(bundle);
        } else if (s == Constants.State.ERROR || s == Constants.State.DEAD
                || s == Constants.State.SYSTEM_ERROR || s == Constants.State.SSW_TIME_OUT) {
            StoreUtils.putLong(Constants.StoreKeys.DISCONNECTED_MS_LONG, System.currentTimeMillis());
            onStopState();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Compared with state when the runnable runs, so repeats collapse: posting
                // CONNECTING twice from INIT notifies once, as the second run finds state already
                // 1. state is set even if no callback exists or the call throws.
                if (state != s) {
                    IShadowsocksCallback cb = callback;
                    if (null != cb) {
                        try {
                            cb.onStatusChanged(s);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    state = s;
                }
            }
        });

    }

    /**
     * Hook for disconnect states, called on intoState's calling thread before the client is
     * notified; empty by default.
     */
    protected void onStopState() {

    }

    protected void onStartState(Bundle bundle) {

    }

    protected void onPreStartState(Bundle bundle) {

    }

    /**
     * The callback is read when the runnable runs, so one unregistered in between gets nothing.
     */
    private void callChange(String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IShadowsocksCallback cb = callback;
                if (null != cb) {
                    try {
                        cb.onProcessChanged(msg);
                    } catch (RemoteException e) {
                        LogUtils.w("onProcessChanged Error => " + e);
                    }
                }
            }
        });
    }

    private void callStatus(final int s) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                IShadowsocksCallback cb = callback;
                if (null != cb) {
                    try {
                        cb.onStatusChanged(s);
                    } catch (RemoteException e) {
                        LogUtils.w("onStatusChanged Error => " + e);
                    }
                }
            }
        });
    }

    @Override
    public void changeState(int state) {
        intoState(state, null, null);
    }

    protected void updateLiveInfo(VpnLiveInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacksCount > 0) {
                    // beginBroadcast must be paired with finishBroadcast; a failing callback is
                    // logged and the loop goes on to the next.
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onLastLiveInfo(info);
                        } catch (Exception e) {
                            LogUtils.e("updateLiveInfo => " + e);
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        });
    }

    protected void updateTrafficRate(TrafficUploadInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacksCount > 0) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        try {
                            callbacks.getBroadcastItem(i).onLastTimeTraffic(info);
                        } catch (Exception e) {
                            LogUtils.e("updateTrafficRate => " + e);
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        });
    }

    public abstract void startRunner(SsConfig config, Bundle bundle);

    public abstract void stopBackgroundService();

    public abstract String getTag();

    public abstract Context getContext();

    /**
     * vpnStop passes true for stopService.
     */
    protected abstract void stopRunner(boolean stopService, int reason);
}
