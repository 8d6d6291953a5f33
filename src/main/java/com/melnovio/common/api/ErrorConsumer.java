/*
 * Adapts RxJava error callbacks to the shared ErrorHandlers, passing itself along. Any ErrorInfo
 * delivered to onErrorInfo goes to HttpClientHolder.onGlobalError, which logs its message.
 */
package com.melnovio.common.api;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class ErrorConsumer implements ErrorSubscriber {

    @Override
    public void accept(Object o) throws Exception {
        ErrorHandlers.acceptError(this,o);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        HttpClientHolder.onGlobalError(errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this,throwable);
    }

}
