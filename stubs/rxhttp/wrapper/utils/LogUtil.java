// Stand-in for RxHttp's rxhttp.wrapper.utils.LogUtil (RxHttp is not served).
package rxhttp.wrapper.utils;

import android.util.Log;

public class LogUtil {

    public static void log(String requestUrl, Throwable throwable) {
        Log.e("RxHttp", "request failed: " + requestUrl, throwable);
    }
}
