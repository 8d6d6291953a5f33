/*
 * Wraps each server call in an RxJava Observable built with RxHttp, so the request runs when a
 * caller subscribes. Callers reach the shared instance through getInstance, whose first call
 * creates the HTTP client holder before any request is built. Most calls decode the answer into an
 * entity through asResponse; getServerDate and fetchUrl take the raw OkHttp response instead. The
 * line-list calls come in pairs: one asks the network and stores a successful answer, the other
 * reads that stored answer for the same path from the cache alone.
 */
package com.melnovio.common.api;

import com.google.gson.Gson;
import com.tordevio.core.FobApp;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.ad.entity.RewardResultRsp;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.entity.AppInfo;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.app.entity.IpInfo;
import com.melnovio.common.app.entity.Notifications;
import com.melnovio.common.app.entity.RuleInfo;
import com.melnovio.common.app.entity.Update;
import com.melnovio.common.line.entity.CountryLinesV2;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.report.entity.LogsBean;
import com.melnovio.common.ticket.entity.TicketList;
import com.melnovio.common.user.entity.LoginInfo;
import com.melnovio.common.user.entity.RegisterInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.user.entity.VerifyEmailInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.Response;
import rxhttp.RxHttp;
import rxhttp.wrapper.cahce.CacheMode;

/**
 * The server API: one method a call, paths from {@link ApiPaths}. Relative paths go to
 * BaseUrlManager.v1Url, log uploads to v2Url; answers are parsed by {@link ResponseParser}.
 */
public class ApiService {

    /**
     * volatile, so under double-checked locking a thread that sees the reference also sees a fully
     * built instance.
     */
    private static volatile ApiService instance;

    /** The HTTP client setup (RxHttp, auth header, common params) comes first. */
    private ApiService() {
        // The holder is obtained for its setup only; the return value is not kept.
        HttpClientHolder.getInstance(FobApp.getAppContext());
    }

    public static ApiService getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building an instance.
            synchronized (ApiService.class) {
                if (instance == null) {
                    instance = new ApiService();
                }
            }
        }
        return instance;
    }

    /**
     * Credentials travel in the JSON body, not in the URL or query string.
     */
    public Observable<LoginInfo> login(String email, String password) {
        return RxHttp.postJson(ApiPaths.loginPath)
                .add("email", email)
                .add("password", password)
                .asResponse(LoginInfo.class);
    }

    public Observable<VerifyEmailInfo> register(String email, String password) {
        return RxHttp.postJson(ApiPaths.userEmail)
                .add("email", email)
                .add("password", password)
                .asResponse(VerifyEmailInfo.class);
    }

    /**
     * Posts to the register path with no fields of its own.
     */
    public Observable<RegisterInfo> registerUser() {
        return RxHttp.postJson(ApiPaths.userRegister).asResponse(RegisterInfo.class);
    }

    public Observable<UserInfo> getUserMiscInfo() {
        return RxHttp.get(ApiPaths.userMiscInfo).asResponse(UserInfo.class);
    }

    public Observable<IpInfo> getIpInfo() {
        return RxHttp.get(ApiPaths.ipPath).asResponse(IpInfo.class);
    }

    /** Server time from the Date header of an /ip answer. */
    public Observable<Date> getServerDate() {
        // Same path as getIpInfo, but kept as the raw response so its Date header can be read; the
        // body is never parsed.
        return RxHttp.get(ApiPaths.ipPath).asOkResponse().map(ApiService::readDate);
    }

    private static Date readDate(Response response) throws IOException {
        // Closing first releases the connection; the headers stay readable because OkHttp keeps
        // them apart from the body.
        response.close();
        Date date = response.headers().getDate("Date");
        // A missing or unparsable Date header makes getDate return null, so the stream fails with
        // IOException instead of emitting null, which RxJava's map does not accept.
        if (date == null) throw new IOException("no Date header");
        return date;
    }

    public Observable<AppInfo> getAppStaticData() {
        return RxHttp.get(ApiPaths.appStaticData).asResponse(AppInfo.class);
    }

    public Observable<RuleInfo> getRuleInfo() {
        return RxHttp.get(ApiPaths.appRules).asResponse(RuleInfo.class);
    }

    public Observable<Update> getUpdateInfo(boolean silent) {
        return RxHttp.get(ApiPaths.appUpdateInfo).asResponse(Update.class);
    }

    public Observable<Notifications> getNotifications() {
        return RxHttp.get(ApiPaths.appNotifications).asResponse(Notifications.class);
    }

    public Observable<BaseResponse> markNotificationRead(int id) {
        // Locale.US keeps the formatted id in ASCII digits whatever the device locale; the id and
        // "read" fill the pattern in that order.
        return RxHttp.postJson(String.format(Locale.US, ApiPaths.appNotificationById, id, "read"))
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> sendFeedback(String content, String email) {
        return RxHttp.postJson(ApiPaths.appFeedbacks)
                .add("content", content)
                .add("email", email)
                .asResponse(BaseResponse.class);
    }

    public Observable<AdsInfo> getAds(CacheMode cacheMode) {
        // Unlike the other calls, the caller picks the cache mode here; calls without setCacheMode
        // keep the client's default mode.
        return RxHttp.get(ApiPaths.appAds).setCacheMode(cacheMode).asResponse(AdsInfo.class);
    }

    public Observable<BaseResponse> reportAd(String adId) {
        return RxHttp.postJson(ApiPaths.appAdsReport).add("ad_id", adId).asResponse(BaseResponse.class);
    }

    public Observable<RewardResultRsp> getRewardResult(String customData) {
        // customData is passed through unchanged; this call and the daily one differ only in path.
        return RxHttp.postJson(ApiPaths.googleReward).add("custom_data", customData)
                .asResponse(RewardResultRsp.class);
    }

    public Observable<RewardResultRsp> getDailyRewardResult(String customData) {
        return RxHttp.postJson(ApiPaths.googleRewardDaily).add("custom_data", customData)
                .asResponse(RewardResultRsp.class);
    }

    public Observable<ChargeReportInfo> reportGooglePlayCharge(String purchases, String signature, boolean isSubscription) {
        // subscription is added as a boolean, so it goes out as a JSON boolean rather than text.
        return RxHttp.postJson(ApiPaths.chargesPlay)
                .add("purchase", purchases)
                .add("signature", signature)
                .add("subscription", isSubscription)
                .asResponse(ChargeReportInfo.class);
    }

    public Observable<OfficalPaymentInfo> getOfficialPaymentLinks() {
        return RxHttp.get(ApiPaths.appLinks).asResponse(OfficalPaymentInfo.class);
    }

    public Observable<GoodListInfo> getGoodList(String type) {
        // On a GET, add puts type in the query string.
        return RxHttp.get(ApiPaths.goods).add("type", type).asResponse(GoodListInfo.class);
    }

    public Observable<TicketList> getTicketList() {
        return RxHttp.get(ApiPaths.ticketList).asResponse(TicketList.class);
    }

    public Observable<BaseResponse> replyTicket(int ticketId, String content, List<String> pictures) {
        // The ticket id is concatenated onto ticketSlash to form the path, and pictures go out as
        // a JSON array of strings.
        return RxHttp.postJson(ApiPaths.ticketSlash + ticketId)
                .add("content", content)
                .add("pictures", pictures)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> uploadKochavaDevice(Map<String, String> bindings) {
        // The map becomes a JSON object under "devices", one key per entry.
        return RxHttp.postJson(ApiPaths.kochavaDevice).add("devices", bindings).asResponse(BaseResponse.class);
    }

    public Observable<CountryLinesV2> getCountryLines() {
        // NETWORK_SUCCESS_WRITE_CACHE asks the server and stores only a successful answer;
        // getCachedCountryLines reads it back with ONLY_CACHE and no network.
        return RxHttp.get(ApiPaths.lineCategoryCountryRegionV2)
                .setCacheMode(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).asResponse(CountryLinesV2.class);
    }

    public Observable<CountryLinesV2> getCachedCountryLines() {
        return RxHttp.get(ApiPaths.lineCategoryCountryRegionV2)
                .setCacheMode(CacheMode.ONLY_CACHE).asResponse(CountryLinesV2.class);
    }

    /**
     * The same network and cache-only pair, for the region endpoint.
     */
    public Observable<CountryRegionLines> getCountryRegionLines() {
        return RxHttp.get(ApiPaths.lineCategoryCountryRegion)
                .setCacheMode(CacheMode.NETWORK_SUCCESS_WRITE_CACHE).asResponse(CountryRegionLines.class);
    }

    public Observable<CountryRegionLines> getCachedCountryRegionLines() {
        return RxHttp.get(ApiPaths.lineCategoryCountryRegion)
                .setCacheMode(CacheMode.ONLY_CACHE).asResponse(CountryRegionLines.class);
    }

    public Observable<BaseResponse> reportConnectionInfo(ReqConnectionInfo info) {
        // Gson turns info into a JSON object, and addAll copies each of its top-level fields into
        // the body, so the body's field names follow the entity's serialized names.
        return RxHttp.postJson(ApiPaths.logConnectionInfo).setDomainToBaseUrlV2IfAbsent()
                .addAll(new Gson().toJsonTree(info).getAsJsonObject()).asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> reportLogs(Collection<LogsBean> logs, String store) {
        // store and logs become body fields, and the log collection is serialized as a JSON array.
        return RxHttp.postJson(ApiPaths.logPath).setDomainToBaseUrlV2IfAbsent()
                .add("store", store)
                .add("logs", logs)
                .asResponse(BaseResponse.class);
    }

    public Observable<BaseResponse> uploadLogFile(File file) {
        // A multipart form with the file under the "file" part; unlike the other calls, this body
        // is not JSON.
        return RxHttp.postForm(ApiPaths.logFile).setDomainToBaseUrlV2IfAbsent()
                .addFile("file", file)
                .asResponse(BaseResponse.class);
    }

    /** Any URL, answered as the raw response. */
    public Observable<Response> fetchUrl(String url) {
        // The caller gets the Response itself and must close it; no entity parsing takes place.
        return RxHttp.get(url).asOkResponse();
    }
}
