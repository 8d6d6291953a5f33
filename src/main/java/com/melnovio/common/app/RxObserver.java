package com.melnovio.common.app;

import com.tordevio.core.log.LogUtils;

import error.ErrorInfo;
import error.OnError;

/**
 * Error end of a request whose failure is only logged.
 */
class RxObserver implements OnError {
    @Override
    public void onError(ErrorInfo errorInfo) {
        LogUtils.w("RxObserver", errorInfo.toString());
    }
}
