// Stand-in for the okhttp3.HttpException the code imports (no OkHttp release has it; retrofit-style):
// a response that came back with a non-success status.
package okhttp3;

import java.io.IOException;

public class HttpException extends IOException {

    private final int code;
    private final transient Response response;

    public HttpException(Response response) {
        this(response.code(), response.message(), response);
    }

    public HttpException(int code, String message, Response response) {
        super("HTTP " + code + " " + message);
        this.code = code;
        this.response = response;
    }

    public int code() {
        return code;
    }

    public Response response() {
        return response;
    }
}
