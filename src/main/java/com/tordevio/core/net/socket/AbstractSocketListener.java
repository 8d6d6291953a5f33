/*
 * Default SocketListener whose callbacks only write a log line under the tag passed to the
 * constructor; subclasses override the callbacks they need. An InterruptedException failure is
 * logged at debug level, and any other failure at warn.
 */
package com.tordevio.core.net.socket;

import com.tordevio.core.log.LogUtils;

public abstract class AbstractSocketListener implements SocketListener {
    String logTag;

    public AbstractSocketListener(String tag) {
        this.logTag = tag;
    }

    @Override
    public void connFaild(Throwable e) {
        if (e instanceof InterruptedException) {
            LogUtils.d(logTag, "InterruptedException ");
        } else {
            LogUtils.w(logTag, "connFaild = " + e);
        }
    }

    @Override
    public void connClose() {
        LogUtils.d(logTag, "connClose = ");

    }


    @Override
    public void connSuccess() {
        LogUtils.i(logTag, "connSuccess = ");

    }


    @Override
    public void recv(byte[] buffer, int offset, int size) {
        // Calling toString on an array yields its type and identity hash, not its bytes; the
        // received byte count is size.
        LogUtils.i(logTag, "recv data length = " + buffer.toString() + " offset => " + offset + " | szie = " + size);
    }


    @Override
    public void writeSuccess(byte[] data) {
        LogUtils.d(logTag, "writeSuccess = " + data.toString());
    }


}
