/*
 * Handles the error side of loadTicketImage's subscription. accept and onError go to
 * ErrorHandlers. An ErrorInfo is handed, with the captured manager and ImageView, to
 * TicketManager.applyTicketResultSafely, which sets the plain feedback icon and logs the error
 * message.
 */
package com.melnovio.common.ticket;

import android.widget.ImageView;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class TicketImageConsumer implements ErrorSubscriber {

    public final TicketManager manager;
    public final ImageView imageView;

    public TicketImageConsumer(TicketManager manager, ImageView view) {
        this.manager = manager;
        this.imageView = view;
    }

    @Override
    public void accept(Object value) throws Exception {
        ErrorHandlers.acceptError(this, value);
    }

    @Override
    public final void onErrorInfo(ErrorInfo value) {
        TicketManager.applyTicketResultSafely(manager, imageView, value);
    }

    @Override
    public void onError(Throwable throwable) throws Exception {
        ErrorHandlers.handleError(this, throwable);
    }
}
