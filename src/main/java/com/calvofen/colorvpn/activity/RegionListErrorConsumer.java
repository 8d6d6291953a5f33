/*
 * Error subscriber bound to one ColorRegionListActivity: onErrorInfo forwards the ErrorInfo to
 * that activity's static dispatchSearchError, and accept and onError hand their value, along with
 * this subscriber, to ErrorHandlers.
 */
package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class RegionListErrorConsumer implements ErrorSubscriber {
    public final ColorRegionListActivity activity;

    public RegionListErrorConsumer(ColorRegionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         ColorRegionListActivity.dispatchSearchError(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
