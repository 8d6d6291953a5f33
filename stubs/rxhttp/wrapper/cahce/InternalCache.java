// Stand-in for RxHttp's rxhttp.wrapper.cahce.InternalCache (RxHttp is not served).
package rxhttp.wrapper.cahce;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public interface InternalCache {

    /** Cached response for key, or null. */
    Response get(Request request, String key) throws IOException;

    /** Stores response under key; returns a response whose body can still be read. */
    Response put(Response response, String key) throws IOException;

    void remove(String key) throws IOException;

    void removeAll() throws IOException;

    long size() throws IOException;
}
