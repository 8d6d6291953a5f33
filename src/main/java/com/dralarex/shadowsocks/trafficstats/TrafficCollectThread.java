/*
 * Turns the growth of cumulative byte counters into per-second rates every 30 seconds while
 * connected, on a Handler bound to its own HandlerThread. It keeps the ten highest upload and
 * download rates in ascending order, and on each whole minute writes a TrafficUploadInfo summary
 * as JSON into preferences under BANDWIDTH_KEY. setConnect(true) clears the stored summary and
 * schedules the first tick, while setConnect(false) saves once more and resets the state.
 * updateTrafficStats only ever raises the current totals, and getUploadInfo parses the stored JSON
 * back.
 */
package com.dralarex.shadowsocks.trafficstats;

import android.os.Handler;
import android.os.HandlerThread;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于统计每次连接的上传和下载速率，并生成统计上传对象TrafficUploadInfo
 */

public class TrafficCollectThread implements Runnable {

    /**
     * Seconds between ticks, used both as the rate divisor and as the reschedule delay, so each
     * rate is bytes per second averaged over 30 seconds.
     */
    private static final int TIMESPACE = 30;
    /**
     * Both lists hold at most ten values in ascending order, so the last entry is the top rate.
     * They are sorted separately, so the same index in each need not come from the same tick.
     */
    private List<Long> txSpeedList = new ArrayList<>();
    private List<Long> rxSpeedList = new ArrayList<>();

    private long rxSpeed = 0L;
    private long txSpeed = 0L;
    /**
     * Connected seconds, counted only by ticks, so it is always a multiple of 30.
     */
    private long duration = 0L;
    private String mServerIp;

    private boolean isConnect = false;

    //当前统计数据
    private long curTxTotal = 0;
    /**
     * Totals seen at the previous tick; the difference from the current totals gives the next
     * rate.
     */
    private long lstTxTotal = 0;

    private long curRxTotal = 0;
    private long lstRxTotal = 0;
    private String mConnectMode;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    public static final String BANDWIDTH_KEY = "bandwidth_key";

    public TrafficCollectThread() {
        mHandlerThread = new HandlerThread("TrafficCollect");
        mHandlerThread.start();
        // The Handler uses the HandlerThread's looper, so run executes on that thread and not on
        // the caller's.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 保存最高的10个Rx,Tx(升序)
     *
     * @param rx 下载速率
     * @param tx 上传速率
     */
    private void addNetSpeed(Long rx, Long tx) {
        if (rxSpeedList.size() < 10) {
            rxSpeedList.add(rx);
            txSpeedList.add(tx);

            if (rxSpeedList.size() > 1) {
                //进行对数据进行排序
                Collections.sort(rxSpeedList);
                Collections.sort(txSpeedList);
            }
        } else {
            // Once ten are kept, a value replaces the smallest only if it is strictly larger, e.g.
            // minimum 5 and new 7 removes 5, adds 7 and re-sorts; a value equal to the minimum is
            // dropped.
            if (rxSpeedList.get(0) < rx) {//最小值更新（更新要排序）
                rxSpeedList.remove(0);
                rxSpeedList.add(rx);
                Collections.sort(rxSpeedList);
            }

            if (txSpeedList.get(0) < tx) {//最小值更新（更新要排序）
                txSpeedList.remove(0);
                txSpeedList.add(tx);
                Collections.sort(txSpeedList);
            }
        }
    }


    private void clear() {
        rxSpeedList.clear();
        txSpeedList.clear();

        curRxTotal = 0;
        curTxTotal = 0;
        lstRxTotal = 0;
        lstTxTotal = 0;
        duration = 0;
    }

    /**
     * 获取当前的Rx,Tx
     */
    private void dealTrafficStatsData() {
        // Integer division truncates, e.g. 3,000,000 new bytes over 30 s gives 100,000 B/s. The
        // difference cannot go negative because the current totals only rise and clear resets both
        // sides to 0.
        txSpeed = (curTxTotal - lstTxTotal) / TIMESPACE;
        rxSpeed = (curRxTotal - lstRxTotal) / TIMESPACE;
        addNetSpeed(rxSpeed, txSpeed);
        // Moving the baseline forward makes the next tick measure only the bytes added since this
        // one.
        lstTxTotal = curTxTotal;
        lstRxTotal = curRxTotal;
    }


    /**
     * 获得SortList中位数的值
     *
     * @param arr 速率列表
     * @return 位数的值
     */
    private long getMedianNum(List<Long> arr) {
        long median;

        if (ListUtils.isEmpty(arr))
            return 0;

        // A list of exactly ten is taken as already sorted by addNetSpeed.
        if (arr.size() < 10) { //要防止如果外面的数据没经过外面的sort
            Collections.sort(arr);
        }


        int len = arr.size();

        if (len % 2 == 1) {
            median = arr.get((len - 1) / 2);
        } else {
            // An even length averages the two middle values with integer division, e.g. ten
            // entries use indices 4 and 5, so 100 and 201 give 150.
            median = (arr.get((len / 2) - 1) + arr.get((len / 2))) / 2;
        }
        return median;
    }


    /**
     * 生成统计上传对象TrafficUploadInfo
     */
    private void saveTrafficStatsInfo() {
        // Nothing is saved before the first tick has recorded a rate.
        if (rxSpeedList.size() == 0 || txSpeedList.size() == 0) {
            return;
        }
        //有流量但最高速率为0 则不保存
        if (lstTxTotal != 0 && txSpeedList.get(txSpeedList.size() - 1) == 0) {
            return;
        }
        if (lstRxTotal != 0 && rxSpeedList.get(rxSpeedList.size() - 1) == 0) {
            return;
        }

        TrafficUploadInfo trafficUpload=new TrafficUploadInfo();
        trafficUpload.setServerIP(mServerIp);
        trafficUpload.setTopUpload(byteTransToKbps(txSpeedList.get(txSpeedList.size() - 1)));
        trafficUpload.setMedianUpload(byteTransToKbps(getMedianNum(txSpeedList)));
        trafficUpload.setTopDownload(byteTransToKbps(rxSpeedList.get(rxSpeedList.size() - 1)));
        trafficUpload.setMedianDownload(byteTransToKbps(getMedianNum(rxSpeedList)));
        trafficUpload.setUploadTotal(getNetFileSize(lstTxTotal));
        trafficUpload.setDownloadTotal(getNetFileSize(lstRxTotal));
        // Log time is the ServerTimeUtils value divided by 1000.
        trafficUpload.setLogTime(String.valueOf(ServerTimeUtils.getErrorRangeElapsed()/1000));
        trafficUpload.setDuration(String.valueOf(duration));
        trafficUpload.setConnectMode(mConnectMode);
        LogUtils.i("saveTrafficStatsInfo => " + trafficUpload.toString());
        // Each save overwrites the previous one, so only the latest summary is kept.
        PrefsUtils.putValue(FobApp.getAppContext(), BANDWIDTH_KEY, JsonUtils.toJson(trafficUpload));

        // During a tick isConnect is true, so the rate history carries on into the next minute.
        if (!isConnect) {
            clear();
        }
    }


    /**
     * 返回单位为MB的流量
     *
     * @param fileS 字节数
     * @return String
     */
    public String getNetFileSize(long fileS) {
        // 1048576 bytes make one MB, rounded half up to two decimals, e.g. 5,767,168 bytes gives
        // 5.5.
        double val = new BigDecimal((float) (fileS / 1048576.0)).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        return String.valueOf(val);
    }

    public TrafficUploadInfo getUploadInfo() {
        // Falls back to an empty string when nothing has been saved or after connect cleared the
        // key.
        String trafficUpload=(String) PrefsUtils.getValue(FobApp.getAppContext(), BANDWIDTH_KEY, "");
        LogUtils.i("trafficUpload = " + trafficUpload);
        return JsonUtils.fromJsonString(trafficUpload,TrafficUploadInfo.class);
    }

    /**
     * 每30秒执行一次
     */
    @Override
    public void run() {
        LogUtils.i("TrafficCollectThread run isConnect = " + isConnect);
        if (isConnect) {
            dealTrafficStatsData();
            duration = duration + TIMESPACE;
            // With 30-second ticks this saves on every second tick, at 60, 120, 180 seconds and so
            // on.
            if (duration >= 60 && duration % 60 == 0 && isConnect) {
                saveTrafficStatsInfo();
            }
            // Reschedules only while connected, so once setConnect(false) runs, the next tick does
            // nothing and the chain ends.
            mHandler.postDelayed(this, TIMESPACE * 1000);
        }
    }

    /**
     * 设置连接状态
     *
     * @param connect    当前VPN连接状态
     * @param serverIp   当前VPN连接IP
     * @param connectMode 当前连接模式
     */
    public void setConnect(boolean connect, String serverIp, String connectMode) {
        isConnect = connect;
        // isConnect is already false here, so the save itself also clears the state.
        if (!connect) {  //VPN 断开时，如果有速度，先保存一次
            saveTrafficStatsInfo();
            clear();
        } else {
            mServerIp = serverIp;
            mConnectMode = connectMode;
            // Clearing the key keeps getUploadInfo from returning the previous connection's
            // summary.
            PrefsUtils.putValue(FobApp.getAppContext(), BANDWIDTH_KEY, "");
            // Removing any pending tick first keeps repeated connect calls from running two tick
            // chains at once.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, TIMESPACE * 1000);
        }
    }

    /**
     * 刷新Tx,Rx
     *
     * @param tx 当前VPN连接 Tx
     * @param rx 当前VPN连接 Rx
     */
    public void updateTrafficStats(long tx, long rx) {
        //Tx更新
        if (curTxTotal != tx) {
            // Only larger totals are taken, so a counter that falls, e.g. back to 0, is ignored
            // until it passes the old total.
            if (tx > curTxTotal) {
                curTxTotal = tx;
            }
        }

        //Rx更新
        if (curRxTotal != rx) {
            if (rx > curRxTotal) {
                curRxTotal = rx;
            }
        }
    }

    private String byteTransToKbps(long amount) {
        // Divides by 1024 before multiplying by 8, so 100,000 B/s gives 97 then 776, and any rate
        // under 1024 B/s becomes 0.
        return String.valueOf(amount / (1024) * 8);
    }


}
