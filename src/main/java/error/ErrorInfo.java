/*
 * Turns a Throwable into a user-facing message and an integer code, and shows that message as a
 * toast. The constructor asks ErrorUtils for network-specific text first, falls back to the
 * exception message, then lets the exception's type override the text. It also reports failures
 * that ErrorUtils deems retryable to BaseUrlManager. The show methods fall back to a supplied
 * string or the exception message when the built message is empty.
 */
package error;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.ToastUtils;
import com.google.gson.JsonSyntaxException;
import com.melnovio.common.api.BaseUrlManager;

import javax.net.ssl.SSLHandshakeException;

import rxhttp.wrapper.exception.HttpStatusCodeException;
import rxhttp.wrapper.exception.ParseException;

public class ErrorInfo {

    private int errorCode;
    private String errorMsg;
    private Throwable throwable;

    public ErrorInfo(Throwable throwable) {
        LogUtils.w("ErrorInfo  | msg = " + throwable);
        this.throwable = throwable;
        String msg = ErrorUtils.getNetworkMessage(throwable);
        if (TextUtils.isEmpty(msg)) {
            msg = throwable.getMessage();
        }

        String errorCodeStr = throwable.getLocalizedMessage();
        try {
            // The code is the localized message read as an int, so a message "404" gives 404; null
            // or non-numeric text throws NumberFormatException and lands on -9999.
            this.errorCode = Integer.parseInt(errorCodeStr);
        } catch (NumberFormatException e) {
            this.errorCode = -9999;
        }
        // These type checks run after the network lookup, so they can replace its text; an HTTP
        // status exception whose message is "416" gets a fixed text.
        if (throwable instanceof HttpStatusCodeException) {
            if ("416".equals(errorCodeStr)) {
                msg = "request not allow";
            }
        } else if (throwable instanceof JsonSyntaxException) {
            LogUtils.w("JsonSyntaxException code = " + errorCodeStr + " | msg = " + msg);
        } else if (throwable instanceof ParseException) {
            // A parse error always uses its own message, or the code as text when that message is
            // empty, e.g. "-9999".
            msg = throwable.getMessage();
            if (TextUtils.isEmpty(msg)) {
                msg = String.valueOf(this.errorCode);
            }
        } else if (throwable instanceof SSLHandshakeException) {
            msg = "Please check your network";
        }
        this.errorMsg = msg;
        // Reporting happens last, so the logged message is the final one after every override.
        if (ErrorUtils.isRetryable(throwable)) {
            BaseUrlManager.logFailure(errorMsg);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Each show method returns true whatever happens, so callers can return it straight from a
     * handler.
     */
    public boolean showCodeMessageOr(int stringId) {
        ToastUtils.showToast(TextUtils.isEmpty(errorMsg) ? DisplayUtils.getStringById(stringId) : errorMsg);
        return true;
    }

    public boolean showMessageOr(String text) {
        ToastUtils.showToast(TextUtils.isEmpty(errorMsg) ? text : errorMsg);
        return true;
    }

    public boolean showMessage() {
        ToastUtils.showToast(TextUtils.isEmpty(errorMsg) ? throwable.getMessage() : errorMsg);
        return true;
    }

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
