package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

/**
 * Error subscriber for ColorMainActivity. ErrorInfo reaching onErrorInfo goes to handleRegisterError,
 * while accept and onError defer to ErrorHandlers.
 */
public final class MainConsumer implements ErrorSubscriber {
    public final ColorMainActivity activity;

    public MainConsumer(ColorMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         ColorMainActivity.handleRegisterError(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
