package com.melnovio.common.connect.vpn;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

/**
 * Same as ReplyConsumer but without a connect log: each ErrorInfo goes to
 * VpnManager.reportConfigError for the owner.
 */
public final class StatusConsumer implements ErrorSubscriber {

    public final VpnManager owner;

    public StatusConsumer(VpnManager owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object o) throws Exception {
        ErrorHandlers.acceptError(this, o);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        VpnManager.reportConfigError(owner, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
