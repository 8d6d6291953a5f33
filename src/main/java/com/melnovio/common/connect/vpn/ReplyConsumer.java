package com.melnovio.common.connect.vpn;

import com.melnovio.common.connect.ConnectFlow;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

/**
 * Forwards each ErrorInfo, with the owner and connect log given at construction, to
 * VpnManager.onConfigError. accept and onError pass through ErrorHandlers.
 */
public final class ReplyConsumer implements ErrorSubscriber {

    public final VpnManager owner;

    public final ConnectFlow.ConnectLog listener;

    public ReplyConsumer(VpnManager owner, ConnectFlow.ConnectLog listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void accept(Object o) throws Exception {
        ErrorHandlers.acceptError(this, o);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        VpnManager.onConfigError(owner, listener, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
