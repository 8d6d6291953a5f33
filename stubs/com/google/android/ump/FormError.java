// Stand-in for the UMP FormError (see UserMessagingPlatform).
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    /**
     * Only two codes here; UMP also defines INVALID_OPERATION and TIME_OUT.
     */
    public interface ErrorCode {
        int INTERNAL_ERROR = 1;
        int INTERNET_ERROR = 2;
    }

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
