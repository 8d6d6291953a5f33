/*
 * Rx error consumer that buy uses when login fails: accept and onError hand off to ErrorHandlers,
 * and any ErrorInfo reaching onErrorInfo goes to PayManager.reportRestoreError, which toasts its
 * message.
 */
package com.melnovio.common.pay;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class RestoreErrorConsumer implements ErrorSubscriber {
    @Override
    public void accept(Object object) throws Exception {
        ErrorHandlers.acceptError(this, object);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        PayManager.reportRestoreError(errorInfo);
    }

}
