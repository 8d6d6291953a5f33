/*
 * Error subscriber for the price load started in UpgradeVipActivity.loadPrices: onErrorInfo hands
 * the ErrorInfo to handlePriceError, which reaches the private onPriceError, while accept and
 * onError pass their value and this subscriber to ErrorHandlers.
 */
package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class UpgradeVipPriceConsumer implements ErrorSubscriber {
    public final UpgradeVipActivity activity;

    public UpgradeVipPriceConsumer(UpgradeVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         UpgradeVipActivity.handlePriceError(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
