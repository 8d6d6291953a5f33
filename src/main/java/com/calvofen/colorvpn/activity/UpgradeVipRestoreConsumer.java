/*
 * Error subscriber for the restore started by UpgradeVipActivity.onRestoreClick: onErrorInfo
 * forwards to handleRestoreError and from there to onRestoreError, which dismisses the dialog and
 * shows the message as a toast, while accept and onError delegate to ErrorHandlers with this
 * subscriber.
 */
package com.calvofen.colorvpn.activity;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class UpgradeVipRestoreConsumer implements ErrorSubscriber {
    public final UpgradeVipActivity activity;

    public UpgradeVipRestoreConsumer(UpgradeVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result) throws Exception {
        ErrorHandlers.acceptError(this, result);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
         UpgradeVipActivity.handleRestoreError(activity, errorInfo);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
