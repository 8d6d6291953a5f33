package com.melnovio.common.api.error;

import okhttp3.Response;
import rxhttp.wrapper.exception.ParseException;

/**
 * The server answered with an error code; the message is the server's error text.
 */
public class TikServerException extends ParseException {

    public TikServerException(String code, String message, Response response) {
        super(code, message, response);
    }
}
