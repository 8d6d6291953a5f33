package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

/**
 * Error subscriber for AppProxyActivity. ErrorInfo reaching onErrorInfo goes to notifyLoadError,
 * while accept and onError defer to ErrorHandlers.
 */
public final class AppProxyResultConsumer implements ErrorSubscriber {
    public final AppProxyActivity activity;

    public AppProxyResultConsumer(AppProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         AppProxyActivity.notifyLoadError(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
