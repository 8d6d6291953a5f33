/*
 * Classifies network and parsing failures: picks short user messages, extracts integer codes from
 * exception messages, builds diagnostic strings that include a URL, and decides whether a failure
 * counts as retryable against the current base URL. Reachability comes from the application
 * context's ConnectivityManager, and every offline test goes through isNetworkAvailable. unwrap
 * returns its argument, so describeError and getErrorMessage look at the given exception itself.
 */
package error;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.google.gson.JsonSyntaxException;
import com.melnovio.common.R;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.api.BaseUrlManager;

import io.reactivex.exceptions.UndeliverableException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import rxhttp.wrapper.exception.ParseException;

public class ErrorUtils {
    /**
     * The four types are disjoint, so at most one branch sets msg; any other input, null included,
     * returns null.
     */
    public static <T> String getNetworkMessage(T item) {
        String msg = null;
        if (item instanceof UnknownHostException) {
            // An unknown host with no active network is reported as offline; with a network it is
            // reported as a timeout.
            if (!isNetworkAvailable(FobApp.getAppContext())) {
                msg = DisplayUtils.getStringById(R.string.tips_net_unavailable);
            } else {
                msg = "Network timeout";
            }
        }
        if (item instanceof SocketTimeoutException
                || item instanceof TimeoutException) {
            msg = "Network timeout";
        }
        if (item instanceof ConnectException) {
            msg = DisplayUtils.getStringById(R.string.tips_net_unavailable);
        }
        return msg;
    }

    /**
     * Offline, server, JSON, parse and undeliverable errors are never retryable, and other
     * non-timeout errors always are. A SocketTimeoutException counts only if its message is
     * non-empty and either lacks "connect to" or names the base URL; e.g. "connect to other.host
     * timed out" with no cause gives false. When the cause is a socket timeout, a cause message
     * that passes the same test makes the result true; otherwise the result from the outer check
     * stands.
     */
    public static boolean isRetryable(Throwable t) {
        boolean isNetworkAvailable = isNetworkAvailable(FobApp.getAppContext());
        boolean isRetryable = false;
        if (isNetworkAvailable
                && !(t instanceof TikServerException)
                && !(t.getCause() instanceof TikServerException)
                && !(t instanceof JsonSyntaxException)
                && !(t instanceof ParseException)
                && !(t instanceof UndeliverableException)) {
            boolean isSocketTimeout = t instanceof SocketTimeoutException;
            if (isSocketTimeout || t.getCause() instanceof SocketTimeoutException) {
                if (isSocketTimeout) {
                    String errorMessage = t.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)
                            && (!errorMessage.contains("connect to")
                            || errorMessage.contains(BaseUrlManager.getBaseUrl()))) {
                        isRetryable = true;
                    }
                }
                // With no timeout cause, the outer exception's own check is final.
                if (!(t.getCause() instanceof SocketTimeoutException)) {
                    return isRetryable;
                }
                String causeMessage = t.getCause().getMessage();
                // 连接其他地址时超时的不算
                if (TextUtils.isEmpty(causeMessage)
                        || causeMessage.contains("connect to")
                        && !causeMessage.contains(BaseUrlManager.getBaseUrl())) {
                    return isRetryable;
                }
            }
            isRetryable = true;
        }
        return isRetryable;
    }


    /**
     * Returns false for a null context or when there is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null ? networkInfo.isAvailable() : false;
        }
        return false;
    }

    /**
     * 返回可用的错误字符串。
     */
    public static String describeError(@Nullable Throwable err, String url) {
        // A null error yields the URL alone. Unknown hosts map to one text when offline and
        // another when online; timeouts and connection failures render as "[Dial]
        // SimpleName@message"; anything else as SimpleName@:url, e.g. an IOException with "/a"
        // gives "IOException@:/a".
        if (err == null) return url;
        final Throwable rootErr = unwrap(err);
        if (rootErr != null) {
            err = rootErr;
        }
        if (err instanceof UnknownHostException) {
            return isOffline()
                    ? "[NS] Internet Connection appears to be offline"
                    : "[NS] Dns timeout";
        }
        if (err instanceof SocketTimeoutException || err instanceof TimeoutException) {
            return "[Dial] " + err.getClass().getSimpleName() + "@" + err.getMessage();
        }
        if (err instanceof ConnectException) {
            return "[Dial] " + err.getClass().getSimpleName() + "@" + err.getMessage();
        }
        return err.getClass().getSimpleName() + "@:" + url;
    }

    /**
     * A null error, null message or non-numeric message all give -9999; only a fully numeric
     * localized message such as "500" parses.
     */
    public static int getErrorCode(@Nullable Throwable err) {
        if (err == null) return -9999;
        try {
            String errorCodeStr = err.getLocalizedMessage();

            if (errorCodeStr == null) {
                throw new NumberFormatException("parse null input");
            }

            return Integer.parseInt(errorCodeStr);
        } catch (NumberFormatException ignored) {

        }
        return -9999;
    }

    /**
     * Follows the same rules as ErrorInfo's constructor but needs no subscriber and never returns
     * null, giving "" instead. Offline is tested through isOffline, so a failing reachability
     * check counts as offline.
     */
    public static String getErrorMessage(@Nullable Throwable err) {
        if (err == null) return "";
        final Throwable rootErr = unwrap(err);
        String msg = null;
        if (rootErr instanceof UnknownHostException) {
            msg = isOffline() ? DisplayUtils.getStringById(R.string.tips_net_unavailable) : "Network timeout";
        }
        if (rootErr instanceof SocketTimeoutException
                || rootErr instanceof TimeoutException) {
            msg = "Network timeout";
        }
        if (rootErr instanceof ConnectException) {
            msg = DisplayUtils.getStringById(R.string.tips_net_unavailable);
        }

        if (TextUtils.isEmpty(msg)) {
            msg = rootErr.getMessage();
        }

        String errorCodeStr = rootErr.getLocalizedMessage();
        // Here the "416" override applies to any exception type, not only HTTP status exceptions.
        if ("416".equals(errorCodeStr)) {
            msg = "request not allow";
        }

        if (rootErr instanceof JsonSyntaxException) {
            LogUtils.w("JsonSyntaxException code = " + errorCodeStr + " | msg = " + msg);
        } else if (rootErr instanceof ParseException) {
            msg = rootErr.getMessage();
            if (TextUtils.isEmpty(msg)) {
                // With the default getLocalizedMessage, an empty message does not parse, so the
                // text becomes "-9999".
                msg = String.valueOf(getErrorCode(rootErr));
            }
        } else if (rootErr instanceof SSLHandshakeException) {
            msg = "Please check your network";
        }

        return msg == null ? "" : msg;
    }

    /**
     * Any Throwable raised while checking reachability is treated as being offline.
     */
    private static boolean isOffline() {
        try {
            return !isNetworkAvailable(FobApp.getAppContext());
        } catch (final Throwable ignore) {
        }
        return true;
    }

    /**
     * 直接返回传入的异常。
     */
    @Deprecated
    private static @Nullable Throwable unwrap(@Nullable final Throwable err) {
        return err;
    }
}
