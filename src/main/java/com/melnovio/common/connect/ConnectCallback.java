/*
 * Adapts an ErrorSubscriber so that error info reaching it is treated as a disconnect on one fixed
 * ConnectManager. Raw values and throwables go back through the shared ErrorHandlers, with this
 * subscriber passed along as the receiver.
 */
package com.melnovio.common.connect;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

/**
 * Hands values and errors to ErrorHandlers. Error info goes to ConnectManager.handleDisconnectError
 * with the stored connector.
 */
public final class ConnectCallback implements ErrorSubscriber {
    public final ConnectManager connector;

    public ConnectCallback(ConnectManager connector) {
        this.connector = connector;
    }

    @Override
    public void accept(Object value) throws Exception {
        ErrorHandlers.acceptError(this, value);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        ConnectManager.handleDisconnectError(this.connector, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
