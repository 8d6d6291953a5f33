/*
 * Rx error consumer for payment requests: accept and onError hand off to ErrorHandlers, and any
 * ErrorInfo reaching onErrorInfo goes to PayManager.reportPayError, which shows its message as a
 * toast.
 */
package com.melnovio.common.pay;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class PayErrorConsumer implements ErrorSubscriber {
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
        PayManager.reportPayError(errorInfo);
    }


}
