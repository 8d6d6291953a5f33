/*
 * Connects error callbacks to ad handling: accept and onError pass their values to ErrorHandlers
 * helpers, and each ErrorInfo that arrives is given, together with the stored AdManager, to
 * AdManager.handleAdsFallback.
 */
package com.melnovio.common.ad;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class ActionConsumer implements ErrorSubscriber {
    public final AdManager operator;

    public ActionConsumer(AdManager adManager) {
        this.operator = adManager;
    }

    @Override
    public void accept(Object o) throws Exception {
        ErrorHandlers.acceptError(this, o);
    }

    @Override
    public final void onErrorInfo(ErrorInfo o) {
        AdManager.handleAdsFallback(this.operator, o);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
