/*
 * Routes a connection manager's errors: accept and onError pass their input, with this subscriber,
 * to the ErrorHandlers helpers, and onErrorInfo forwards each ErrorInfo with the owning
 * ConnectManager to handleSummitError.
 */
package com.melnovio.common.connect;

import error.ErrorInfo;
import error.ErrorHandlers;
import error.ErrorSubscriber;

public final class ResultSubscriber implements ErrorSubscriber {

    public final ConnectManager owner;

    public ResultSubscriber(ConnectManager owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object o) throws Exception {
        ErrorHandlers.acceptError(this, o);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        ConnectManager.handleSummitError(owner, errorInfo);
    }

    @Override
    public void onError(Throwable error) throws Exception {
        ErrorHandlers.handleError(this, error);
    }

}
