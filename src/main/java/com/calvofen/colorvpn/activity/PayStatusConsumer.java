/*
 * Error subscriber tied to one ColorPayStatusActivity: ErrorInfo delivered to onErrorInfo is
 * forwarded to that activity's static dispatchQueryResult, while raw results and throwables are
 * passed, together with this subscriber, to the shared ErrorHandlers helpers.
 */
package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class PayStatusConsumer implements ErrorSubscriber {
    public final ColorPayStatusActivity activity;

    public PayStatusConsumer(ColorPayStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         ColorPayStatusActivity.dispatchQueryResult(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
