package com.melnovio.common.api.base;

/**
 * Common fields of every API answer; entity fields sit beside them in the same JSON object.
 */
public class BaseResponse {
    private int code;
    private String status;
    private String error;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    /** Same rule as ResponseParser: status "ok"/"success" or code 0. */
    public boolean isSuccess() {
        return "ok".equals(status) || "success".equals(status) || code == 0;
    }
}
