/*
 * Base listener that writes each socket event to the log under the tag given to its constructor,
 * so subclasses only need to override the callbacks they act on.
 */
package com.melnovio.common.line.socket;

import com.tordevio.core.log.LogUtils;

public abstract class LoggingSocketListener implements com.melnovio.common.line.socket.SocketListener {
    String TAG;

    public LoggingSocketListener(String tag) {
        TAG = tag;
    }

    @Override
    public void connFaild(Throwable throwable) {
        // An interrupt is treated as an expected stop, so it gets a debug line and returns before
        // the warning used for other failures.
        if (throwable instanceof InterruptedException) {
            LogUtils.d(TAG, "InterruptedException ");
            return;
        }
        LogUtils.w(TAG, "connFaild = " + throwable);
    }

    @Override
    public void connClose() {
        LogUtils.d(TAG, "connClose = ");
    }

    @Override
    public void connSuccess() {
        LogUtils.d(TAG, "connSuccess = ");
    }

    @Override
    public void recv(byte[] data, int offset, int size) {
        LogUtils.i(TAG, "recv data length = " + data.toString() + " offset => " + offset + " | szie = " + size);
    }

    @Override
    public void writeSuccess(byte[] b) {
        LogUtils.d(TAG, "writeSuccess = " + b.toString());
    }
}
