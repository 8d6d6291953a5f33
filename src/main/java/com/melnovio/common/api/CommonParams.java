/*
 * Collects the device, app and language values sent with every request, either as a map or
 * appended to an HttpUrl's query. Both paths compute the same values. The URL path skips names the
 * URL already has, except langue, which is always added. The language comes from the app_language
 * preference, with the system language as the default.
 */
package com.melnovio.common.api;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 提供通用的请求参数。
 */
public class CommonParams {
    /**
     * Null when the no-argument constructor is used, in which case getUrl returns null.
     */
    private HttpUrl baseUrl;

    public CommonParams() {
    }

    public CommonParams(HttpUrl baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * 获取包含所有通用参数的 Map。
     * 包括：channel, org, device, mac, app_version, package_name, width_height, uuid, langue。
     * 
     * @return 包含通用参数的 Map。
     */
    public Map<String, String> getCommonParams() {
        // A new map is built per call, so every value is read again from the device and preference
        // helpers each time.
        Map<String, String> params = new HashMap<>();
        params.put("channel", DeviceInfo.getChannel());
        params.put("org", ApiParams.org);
        params.put("device", ApiParams.device);
        params.put("mac", MacInfo.getInstance().mac);
        params.put("app_version", DeviceInfo.getVersionName());
        params.put("package_name", DeviceInfo.getPackageName2());
        params.put("width_height", DisplayUtils.getScreenWidth(FobApp.getAppContext()) + "x" + DisplayUtils.getScreenHeight(FobApp.getAppContext()));
        params.put("uuid", DeviceIdUtils.getOrCreateDeviceId(FobApp.getAppContext()));

        // Only "en" maps to "en-US"; "zh" and every other code, such as "fr", map to "zh-Hans-CN".
        String lan = (String) PrefsUtils.getValue(FobApp.getAppContext(), "app_language", Locale.getDefault().getLanguage());
        if ("en".equals(lan)) {
            lan = "en-US";
        } else if ("zh".equals(lan)) {
            lan = "zh-Hans-CN";
        } else {
            lan = "zh-Hans-CN";
        }
        params.put("langue", lan);

        return params;
    }

    /**
     * 将通用参数添加到 HttpUrl 中。
     * URL 中已存在的同名参数不会重复添加（langue 除外）。
     *
     * @param url 原始 URL
     * @return 添加了通用参数的新 URL
     */
    public HttpUrl addCommonParams(HttpUrl url) {
        if (url == null) {
            return null;
        }
        // The builder starts from the given URL, and HttpUrl is immutable, so the caller's URL is
        // left as it was.
        HttpUrl.Builder builder = url.newBuilder();

        // 获取现有参数名集合，避免重复添加
        List<String> existingParams = new ArrayList<>(url.queryParameterNames());

        // A name already in the query keeps the caller's value, so a caller-supplied channel or
        // uuid wins over the computed one.
        if (!existingParams.contains("channel")) {
            builder.addQueryParameter("channel", DeviceInfo.getChannel());
        }
        if (!existingParams.contains("org")) {
            builder.addQueryParameter("org", ApiParams.org);
        }
        if (!existingParams.contains("device")) {
            builder.addQueryParameter("device", ApiParams.device);
        }
        if (!existingParams.contains("mac")) {
            builder.addQueryParameter("mac", MacInfo.getInstance().mac);
        }
        if (!existingParams.contains("app_version")) {
            builder.addQueryParameter("app_version", DeviceInfo.getVersionName());
        }
        if (!existingParams.contains("package_name")) {
            builder.addQueryParameter("package_name", DeviceInfo.getPackageName2());
        }
        if (!existingParams.contains("width_height")) {
            builder.addQueryParameter("width_height", DisplayUtils.getScreenWidth(FobApp.getAppContext()) + "x" + DisplayUtils.getScreenHeight(FobApp.getAppContext()));
        }
        if (!existingParams.contains("uuid")) {
            builder.addQueryParameter("uuid", DeviceIdUtils.getOrCreateDeviceId(FobApp.getAppContext()));
        }

        // Same language mapping as getCommonParams.
        String lan = (String) PrefsUtils.getValue(FobApp.getAppContext(), "app_language", Locale.getDefault().getLanguage());
        if ("en".equals(lan)) {
            lan = "en-US";
        } else if ("zh".equals(lan)) {
            lan = "zh-Hans-CN";
        } else {
            lan = "zh-Hans-CN";
        }
        // addQueryParameter appends, so a URL that already has langue ends up with two langue
        // values.
        builder.addQueryParameter("langue", lan);

        return builder.build();
    }

    /**
     * Builds a fresh URL on each call from the stored base.
     */
    public HttpUrl getUrl() {
        return addCommonParams(this.baseUrl);
    }
}
