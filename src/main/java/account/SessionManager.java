/*
 * Holds the process-wide login and user state, restores it from global preferences on first use,
 * and keeps it in step with the server through RxJava chains. Sign-in runs the login call, saves
 * the token, then fetches, stores and broadcasts the user info. A device without credentials first
 * asks the server to register it and reuses the returned credentials on later attempts. State
 * changes are persisted under the KEY_* preferences and announced on the default EventBus as
 * UserSnapshot, LoginEvent, LogoutEvent or ResetEvent. Static helpers sort a UserInfo into a
 * USER_TYPE_* value and track a local date and an ad-reward base in preferences.
 */
package account;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import account.SessionEvents.LoginEvent;
import account.SessionEvents.LogoutEvent;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.pay.PayManager;
import com.melnovio.common.user.entity.LoginInfo;
import com.melnovio.common.user.entity.RegisterInfo;
import com.melnovio.common.user.entity.UserInfo;
import com.tordevio.core.util.DateTimeUtils;

import error.ErrorInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableSource;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Lazily created singleton: the constructor is private, so every caller goes through getInstance
 * and shares the same login and user fields.
 */
public class SessionManager {
    /**
     * Kept only in source, so it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionScoped {
    }


    /**
     * Preference keys in the global store; changing one orphans any value already persisted under
     * it.
     */
    public static final String KEY_NEW_USER_TIME = "key_new_user_time";
    private static final String KEY_LOCAL_EXPIRE_TIME = "key_local_expire_time";
    private static final String KEY_LOGIN_INFO = "key_login_info";
    private static final String KEY_USER_INFO = "key_user_info";
    private static final String KEY_LOCAL_SYSTEM_TIME = "key_local_system_time";
    private static final String KEY_ADS_REWARDED_TIME_BASE = "key_ads_rewarded_time_base";
    private static final String KEY_ADS_REWARD_EXPIRE_TIME = "key_ads_reward_expire_time_current";


    /**
     * Results of getUserType; only USER_TYPE_EXPIRED makes isUserExpired return true.
     */
    public static final int USER_TYPE_NORMAL = 1;
    public static final int USER_TYPE_REWARDED = 2;

    public static final int USER_TYPE_EXPIRED = 3;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile SessionManager instance;

    /**
     * Null when signed out; isLoggedIn depends only on this field, and buildAuthHeader and
     * getAccessToken read its token.
     */
    private LoginInfo loginInfo;
    private UserInfo userInfo;

    /**
     * Subscription from refreshSession's registration chain; checkRegister disposes it before a
     * new registration request.
     */
    private Disposable registerDisposable;
    /**
     * Initialized before the constructor body runs, so the constructor's log calls can use it.
     */
    private final String tag = getClass().getSimpleName();

    private long sessionStartMillis = 0L;

    /**
     * Credentials from the server's registration call, which loginOrRegister reuses instead of
     * registering again; clearUserInfo resets it.
     */
    private RegisterInfo pendingRegister;

    // 广告奖励时间的本地基准，用于计算剩余时间。
    private long adsRewardStartMillis = 0;

    /**
     * Restores the cached login and user JSON, records the session start and seeds the stored
     * local date (isLocalDateToday's result is ignored). It then posts a UserSnapshot, so
     * subscribers see the cached state at once.
     */
    private SessionManager() {
        loginInfo = JsonUtils.fromJsonString(((String) PrefsUtils
                .getGlobalValue(KEY_LOGIN_INFO, "")), LoginInfo.class);
        userInfo = JsonUtils.fromJsonString(((String) PrefsUtils
                .getGlobalValue(KEY_USER_INFO, "")), UserInfo.class);
        LogUtils.i(tag, "getCacheLogin --> " + loginInfo);
        LogUtils.i(tag, "getCacheUser --> " + userInfo);

        setSessionStartMillis(System.currentTimeMillis());

        onUserInfoChanged(userInfo);
        isLocalDateToday();
        // 启动时广播缓存的用户信息与认证头。
        EventBus.getDefault().post(new UserSnapshot(userInfo, buildAuthHeader()));
    }

    /**
     * The second null test inside the lock stops two threads that both saw null from each creating
     * an instance.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * When signed out, runs loginOrRegister and keeps its disposable so a later registration can
     * cancel it, with errors going to RegisterErrorHandler; when signed in, it only refreshes the
     * user info.
     */
    public void refreshSession() {
        if (!isLoggedIn()) {
            registerDisposable = loginOrRegister()
                    .subscribe(r -> logCheckRegisterSuccess(r)
                            , new RegisterErrorHandler()
                    );
        } else {
            SessionManager.getInstance().refreshUserInfo().subscribe();
        }
    }


    public long getDefaultMillis() {
        return 0L;
    }

    public long getAdsExpireMillis() {
        return BaseApp.getAppComponent().getAdsExpireTime();
    }

    /**
     * Both values come from the app component; isAdsRewardValid compares this one as an absolute
     * timestamp.
     */
    public long getAdsRewardWindow() {
        return BaseApp.getAppComponent().getAdsRewardExpireTime();
    }


    /**
     * Deprecated stubs that return fixed values whatever the session state.
     */
    @Deprecated
    public boolean isLegacyFlagSet() {
        return false;
    }

    @Deprecated
    public boolean isLegacyGuard() {
        return false;
    }

    @Deprecated
    public long getLegacyCount() {
        return 0L;
    }

    /**
     * Always false, since isRewardPending returns a constant false.
     */
    public boolean hasPendingReward() {
        return isRewardPending();
    }

    public boolean hasActiveAdsReward() {
        return isAdsRewardValid();
    }

    /**
     * Reads the field once so the null test and the return see the same reference; never returns
     * null.
     */
    public UserInfo getUserInfoOrEmpty() {
        UserInfo current = userInfo;
        return current == null ? new UserInfo() : current;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * A device login does not count as an account login even when both objects are present.
     */
    public boolean isAccountLogin() {
        return loginInfo != null && userInfo != null && !userInfo.is_device_login;
    }

    /**
     * isAccountLogin has already ensured userInfo is non-null before email_verified is read.
     */
    public boolean isEmailVerified() {
        return isAccountLogin() && userInfo.email_verified;
    }

    public int getUserId() {
        return userInfo != null ? userInfo.user_id : 0;
    }

    public boolean isUserExpiredNow() {
        return isUserExpired(userInfo);
    }

    /**
     * True for a signed-in user whose info is expired or not purchased; with no cached user the
     * result depends on a fresh UserInfo's defaults.
     */
    public boolean needsPurchase() {
        return isLoggedIn() && (getUserInfoOrEmpty().expired || !getUserInfoOrEmpty().purchased);
    }

    public boolean isLoggedIn() {
        return loginInfo != null;
    }

    /**
     * Fields are cleared before the events are posted, so LogoutEvent handlers see a signed-out
     * manager, and the snapshot carries a null user and an empty token.
     */
    public void clearUserInfo() {
        LogUtils.w("clearUserInfo ");

        LineManager.getInstance().setSelectedRegion(null);
        loginInfo = null;
        userInfo = null;
        pendingRegister = null;
        PrefsUtils.putGlobalValue(KEY_LOGIN_INFO, "");
        PrefsUtils.putGlobalValue(KEY_USER_INFO, "");

        PayManager.getInstance().clearPayCache();
        FirebaseTracker.getInstance().setUserId("");

        // 广播登出事件与空的用户快照。
        EventBus.getDefault().post(new LogoutEvent());
        EventBus.getDefault().post(new UserSnapshot(userInfo, ""));
    }

    public String getAccessToken() {
        // Unlike buildAuthHeader, a session whose token is missing is cleared here (LogoutEvent is
        // posted). Without a session, as in the requests that sign the device in, there is nothing
        // to clear or log out of. With token_type T and access_token A, the result is "T A".
        if (loginInfo != null && loginInfo.token != null) {
            LoginInfo.TokenInfo tokenInfo = loginInfo.token;
            return String.format("%s %s", tokenInfo.token_type, tokenInfo.access_token);
        } else {
            if (loginInfo != null) {
                clearUserInfo();
                LogUtils.w("getAccessToken == isNull clear user Info ");
            }
            return "";
        }
    }


    public long getSessionStartMillis() {
        return sessionStartMillis;
    }

    public void setSessionStartMillis(long millis) {
        sessionStartMillis = millis;
    }

    /**
     * 登录账号：先拉取登录信息，再补充用户个人信息。
     */
    public io.reactivex.Observable<UserInfo> loginWithPassword(String email, String password) {
        // login returns the token, saveLoginInfo stores it and requests the user info, and
        // onUserInfoLoaded saves that and posts LoginEvent; an error at any step stops the steps
        // after it.
        return ApiService.getInstance().login(email, password)
                .flatMap(this::saveLoginInfo)
                .flatMap(this::onUserInfoLoaded);
    }

    /**
     * 刷新当前账号信息。
     */
    public io.reactivex.Observable<UserInfo> refreshUserInfo() {
        // Unlike loginWithPassword, the result goes through onRegisteredUser, which also sets the
        // ad VIP flag and posts ResetEvent instead of LoginEvent.
        return ApiService.getInstance().getUserMiscInfo()
                .flatMap(this::onRegisteredUser);
    }


    /**
     * 保存登录信息后拉取用户信息。
     */
    private ObservableSource<UserInfo> saveLoginInfo(LoginInfo info) throws Exception {
        LogUtils.i("Login success = > ");
        // Set before the user-info request is made, so isLoggedIn is already true while that
        // request runs.
        this.loginInfo = info;

        // 持久化登录信息，供下次启动时恢复登录态。
        PrefsUtils.putGlobalValue(KEY_LOGIN_INFO,
                JsonUtils.toJson(info));
        return ApiService.getInstance().getUserMiscInfo();
    }

    /**
     * 用户信息返回后保存并广播登录成功事件。
     */
    private ObservableSource<UserInfo> onUserInfoLoaded(UserInfo userInfo) throws Exception {
        LogUtils.i("user get success => ");
        // The user is stored before LoginEvent is posted so its handlers read the new data; the
        // emitted value is the stored field.
        updateUserInfo(userInfo);
        EventBus.getDefault().post(new LoginEvent());
        LineManager.getInstance().refreshLinesNow();
        return io.reactivex.Observable.just(this.userInfo);
    }

    public io.reactivex.Observable<UserInfo> verifyAndLogin(String email, String password) {
        return ApiService.getInstance().register(email, password)
                .flatMap(r -> loginAfterResponse(email, password, r));
    }

    /**
     * 无论注册接口返回结果如何，都继续调用登录流程。
     */
    private ObservableSource<UserInfo> loginAfterResponse(String email, String password, BaseResponse response) throws Exception {
        return loginWithPassword(email, password);
    }

    private ObservableSource<UserInfo> loginWithPendingRegister(RegisterInfo registerInfo) throws Exception {
        // Stored before logging in, so if this login fails the next loginOrRegister retries with
        // these credentials instead of requesting a new registration.
        pendingRegister = registerInfo;
        return loginWithPassword(registerInfo.username, registerInfo.password);
    }


    /**
     * 集中处理用户信息更新：写入缓存并广播用户快照。
     */
    private void updateUserInfo(UserInfo info) {
        // onUserInfoChanged receives the new info while the field still holds the old one; info
        // must be non-null because its user_id is read directly.
        onUserInfoChanged(info);
        userInfo = info;
        FirebaseTracker.getInstance().setUserId(String.valueOf(userInfo.user_id));
        PrefsUtils.putGlobalValue(KEY_USER_INFO, JsonUtils.toJson(info));
        // The snapshot's token comes from buildAuthHeader, which never clears the session.
        EventBus.getDefault().post(new UserSnapshot(userInfo, buildAuthHeader()));
    }

    private ObservableSource<UserInfo> onRegisteredUser(UserInfo info) throws Exception {
        updateUserInfo(info);
        // The ad manager's VIP flag gets whatever isUserExpiredNow computes for the user just
        // stored.
        AdManager.getInstance().setVip(isUserExpiredNow());
        EventBus.getDefault().post(new ResetEvent());
        return io.reactivex.Observable.just(info);
    }

    /**
     * 从本地登录信息生成认证头，无登录信息时返回空串。
     */
    private String buildAuthHeader() {
        if (loginInfo != null && loginInfo.token != null) {
            LoginInfo.TokenInfo tokenInfo = loginInfo.token;
            return String.format("%s %s", tokenInfo.token_type, tokenInfo.access_token);
        }
        return "";
    }

    public io.reactivex.Observable<UserInfo> loginOrRegister() {
        // Pending credentials while signed out: log in with them. Pending credentials while signed
        // in: refresh the user info. No pending credentials: request a registration, store it,
        // then log in.
        if (pendingRegister != null) {
            return loginInfo == null ? loginWithPassword(pendingRegister.username, pendingRegister.password) : refreshUserInfo();
        }
        return checkRegister().flatMap(this::loginWithPendingRegister);
    }

    private static void logCheckRegisterSuccess(UserInfo info) throws Exception {
        LogUtils.i("checkRegister = > success");
    }

    /**
     * 取消上一次未完成的注册任务后重新请求注册信息。
     */
    private io.reactivex.Observable<RegisterInfo> checkRegister() {
        // Disposing the earlier registration subscription stops its callbacks, so an older
        // registration chain cannot finish alongside the new one.
        if (registerDisposable != null) {
            LogUtils.i("processRegister checkRegister not null cancel ");
            registerDisposable.dispose();
            registerDisposable = null;
        }
        return ApiService.getInstance().registerUser();
    }

    private void onUserInfoChanged(@Nullable UserInfo userInfo) {
    }

    /**
     * Compares today's date in yyyy-MM-dd form with the stored one. The first call stores today
     * and returns true; this method never rewrites a stored date, so on any later day it returns
     * false.
     */
    public static boolean isLocalDateToday() {
        String expiryDate = (String) PrefsUtils.getGlobalValue(KEY_LOCAL_EXPIRE_TIME, "");
        String timeZone = "yyyy-MM-dd";
        long time = System.currentTimeMillis();
        String now = DateTimeUtils.formatDate(new Date(time), timeZone);

        if (TextUtils.isEmpty(expiryDate)) {
            PrefsUtils.putGlobalValue(KEY_LOCAL_EXPIRE_TIME, now);
            expiryDate = now;
        }

        return expiryDate.equals(now);
    }

    /**
     * 按过期状态、会员到期时间与广告到期时间是否一致及广告奖励剩余时间划分用户类型。
     */
    public static int getUserType(UserInfo userInfo) {
        // Example: expire_at_time 500 and ads_expire_at_time 500 with 30000 reward ms left gives
        // REWARDED, and with 0 left gives NORMAL; expire_at_time 600 against 500 gives EXPIRED.
        if (userInfo == null || userInfo.expired) {
            return USER_TYPE_NORMAL;
        }

        if (userInfo.expire_at_time == userInfo.ads_expire_at_time) {
            long adsLeftTimeValue = userInfo.getAdsRewardedMilliseconds();
            if (adsLeftTimeValue > 0) {
                return USER_TYPE_REWARDED;
            } else {
                return USER_TYPE_NORMAL;
            }
        } else {
            return USER_TYPE_EXPIRED;
        }
    }

    public static boolean isUserExpired(UserInfo userInfo) {
        return getUserType(userInfo) == USER_TYPE_EXPIRED;
    }

    /**
     * Treats the reward window as an absolute time: 1,700,000 against a server time of 1,600,000
     * gives true, and equal values give false.
     */
    public boolean isAdsRewardValid() {
        long adsLeftTime = getAdsRewardWindow();
        return adsLeftTime > ServerTimeUtils.currentTimeMillis();
    }

    @Deprecated
    private long getAdsRemainingMillis(@Nullable UserInfo userInfo) {
        // ads_expire_at_time is in seconds: 1,000 s becomes 1,000,000 ms, and a base of 400,000 ms
        // leaves 600,000; a base past the expiry gives 0.
        long ads_expire_at_time = userInfo == null ? 0 : TimeUnit.SECONDS.toMillis(userInfo.ads_expire_at_time);
        if (userInfo != null) {
            saveAdsRewardBase(ads_expire_at_time);
        }
        return Math.max(0, ads_expire_at_time - adsRewardStartMillis);
    }

    @Deprecated
    private boolean isRewardPending() {
        return false;
    }

    @Deprecated
    private void saveAdsRewardBase(long adsRewardBase) {
        long localAdsRewardBase = (long) PrefsUtils.getGlobalValue(KEY_ADS_REWARDED_TIME_BASE, 0L);
        long localAdsRewardExpireTime = (long) PrefsUtils.getGlobalValue(KEY_ADS_REWARD_EXPIRE_TIME, 0L);

        // Resets the base to now when the expiry differs from the stored one, or when the stored
        // base is not positive or not before the stored expiry; otherwise the earlier base is
        // kept, so remaining time is still measured from it.
        if ((localAdsRewardExpireTime != adsRewardBase) || (localAdsRewardBase <= 0 || localAdsRewardBase >= localAdsRewardExpireTime)) {
            localAdsRewardBase = System.currentTimeMillis();

            PrefsUtils.putGlobalValue(KEY_ADS_REWARDED_TIME_BASE, localAdsRewardBase);
            PrefsUtils.putGlobalValue(KEY_ADS_REWARD_EXPIRE_TIME, adsRewardBase);
        }

        adsRewardStartMillis = localAdsRewardBase;
    }

    /**
     * Wraps the logger that declares a checked exception; anything it throws is rethrown as is,
     * without a RuntimeException wrapper.
     */
    public static void logRegisterFailure(ErrorInfo error) {
        try {
            logRegisterResult(error);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static void logRegisterResult(ErrorInfo error) throws Exception {
        LogUtils.w("checkRegister = > " + error.toString());
    }

    // 不经包装地重新抛出受检异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast throws the original throwable unchanged; the RuntimeException return
        // type only lets callers write throw rethrowUnchecked(t).
        throw (T) thrown;
    }


}
