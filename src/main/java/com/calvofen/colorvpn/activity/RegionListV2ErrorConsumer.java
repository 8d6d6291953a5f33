/*
 * Binds one ColorRegionListV2Activity at construction so that a subscription's failures land in
 * that screen's handler; because the activity field is final, each instance serves exactly one
 * activity for its whole life.
 */
package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

/**
 * Error subscriber for ColorRegionListV2Activity. ErrorInfo reaching onErrorInfo goes to
 * handleServiceError, while accept and onError defer to ErrorHandlers.
 */
public final class RegionListV2ErrorConsumer implements ErrorSubscriber {
    public final ColorRegionListV2Activity activity;

    public RegionListV2ErrorConsumer(ColorRegionListV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        // This passes the subscriber itself rather than the activity, so the helper receives the
        // same object that defines onErrorInfo.
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         ColorRegionListV2Activity.handleServiceError(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
