/*
 * Error subscriber for SessionManager.refreshSession's registration chain: passes values and
 * throwables to ErrorHandlers and logs each ErrorInfo through SessionManager.logRegisterFailure.
 */
package account;

import error.ErrorHandlers;
import error.ErrorInfo;
import error.ErrorSubscriber;

public final class RegisterErrorHandler implements ErrorSubscriber {
    @Override
    public void accept(Object o) throws Exception {
        ErrorHandlers.acceptError(this, o);
    }

    @Override
    public final void onErrorInfo(ErrorInfo errorInfo) {
        SessionManager.logRegisterFailure(errorInfo);
    }

    @Override
    public void onError(Throwable e) throws Exception {
        ErrorHandlers.handleError(this, e);
    }
}
