/*
 * Parses RxHttp responses bound to the "Response" wrapper into a BaseResponse subtype and turns
 * failures reported by the server into exceptions. onParse first records server time from the Date
 * header, then converts the body. On success it resets BaseUrlManager. On failure it runs side
 * effects for specific codes and then throws TikServerException with the server's code and error
 * text.
 */
package com.melnovio.common.api;

import android.text.TextUtils;

import account.SessionManager;

import androidx.annotation.NonNull;

import app.annotations2.WrapperBinding;

import app.data.DateRange;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppSettings;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Headers;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.parse.AbstractParser;

@WrapperBinding(name = "Response")
public class ResponseParser<T extends BaseResponse> extends AbstractParser<T> {

    protected ResponseParser() {
    }

    public ResponseParser(Type type) {
        super(type);
    }

    /**
     * Does nothing when there are no headers. The Date header is parsed in GMT with an English
     * locale so day and month names match. A parse failure is only printed, and ServerTimeUtils
     * still receives the raw header value.
     */
    private void saveServerTime(Response response) {
        Headers headers = response.headers();
        if (headers != null && headers.size() > 0) {
            try {
                SimpleDateFormat gmtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateStr = headers.get("Date");
                if (!TextUtils.isEmpty(dateStr)){
                    Date serverDate = gmtFormat.parse(dateStr);
                    if (serverDate != null){
                        // The event pairs the current local time with the server's date.
                        EventBus.getDefault().post(new DateRange(new Date(),serverDate));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            ServerTimeUtils.saveServerTimeErrorRange(headers.get("Date"));
        }
    }

    /**
     * An IOException from removing cached entries is logged, and clearUserInfo is then skipped
     * because both calls share one try.
     */
    private void clearUserCache() {
        try {
            RxHttpPlugins.getCache().removeAll();
            SessionManager.getInstance().clearUserInfo();
        } catch (IOException e) {
            LogUtils.e("clearUserCache Error");
        }
    }

    /**
     * Either condition is enough: status "ok" with code 5 counts as success, and so does code 0
     * with any status.
     */
    private boolean isSuccess(int code, String status) {
        return "ok".equals(status) || "success".equals(status) || code == 0;
    }

    /**
     * Code -1 disables AppSettings. Codes 20010 and 20001 both clear cached responses and user
     * info. Code 40021 starts a user-info refresh with a bare subscribe(), so any error from it
     * goes to the global RxJava error handler. Other codes have no side effect.
     */
    private void handleErrorCode(T t) {
        int code = t.getCode();
        if (code == -1) {
            AppSettings.getInstance().setEnabled(false);
        } else if (code == 20010) {
            LogUtils.w("user error login kick");
            clearUserCache();
        } else if (code == 20001) {
            LogUtils.w("user error LOGIN_INVALIDATE");
            clearUserCache();
        } else if (code == 40021) {
            SessionManager.getInstance().refreshUserInfo().subscribe();
        }
    }

    @Override
    public T onParse(@NonNull Response response) throws IOException {
        saveServerTime(response);
        // If conversion returns null, a ParseException with code -1024 is thrown.
        T t = (T) convert(response, mType);
        if (t == null) {
            throw new ParseException(String.valueOf(-1024), "response is null", response);
        }
        if (isSuccess(t.getCode(), t.getStatus())) {
            BaseUrlManager.reset();
        } else {
            handleErrorCode(t);
            throw new TikServerException(String.valueOf(t.getCode()), t.getError(), response);
        }
        return t;
    }
}
