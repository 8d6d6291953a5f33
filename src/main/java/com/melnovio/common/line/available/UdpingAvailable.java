/*
 * Probes a line over UDP. connect queues one task on the executor it was given; the task pings the
 * line's ip:port and posts a UdpingResult with the average RTT and the loss. close only stops a
 * task that has not started yet.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.udping.Udping;
import com.melnovio.common.line.entity.LineInfo;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class UdpingAvailable extends BaseAvailable  {
    /**
     * Volatile so a close on another thread is seen by the pool thread; the flag is checked once,
     * before the ping begins.
     */
    private volatile boolean isCancel;

    ExecutorService mExecutorService;

    public UdpingAvailable(LineInfo lineInfo, String groupName,ExecutorService executor) {
        super(lineInfo, groupName);
        initUdping(executor);
    }

    private void initUdping(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    @Override
    public void close() {
        isCancel = true;
    }

    @Override
    public void connect() {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isCancel) {
                    LogUtils.i("UdpingAvailable cancel");
                    return;
                }
                LogUtils.d("UdpingAvailable start!!!");
                // Locale.US keeps the port written with ASCII digits in the "ip:port" target.
                Udping.UdpResult udpResult = Udping.startBriviLia(String.format(Locale.US, "%s:%d",
                        mLineInfo.ipaddr, mLineInfo.udpingPort), 50, 3, 128);
                LogUtils.d("UdpingAvailable end result = > " + udpResult + " | ip => " + mLineInfo.ipaddr);
                postResult(new UdpingResult(udpResult.avg, udpResult.lost));
            }
        });
    }
}
