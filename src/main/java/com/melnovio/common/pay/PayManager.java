/*
 * Runs subscription purchases. buy reports start event 30, logs the user in when needed and hands
 * off to buySubscription. That method opens a web payment page outside the Google channel, or
 * launches the Play subscription flow, passing the first purchase already on the device as the one
 * to replace. The lazily created singleton keeps the billing utility built by setBillingListener,
 * the goods last clicked, the user id from the last verification and a list of cached purchases;
 * the last two are persisted in global prefs. setBillingListener must run before queryPurchases or
 * launchPurchaseFlow. verifyPurchase sends a purchase to the server and, on success, records that
 * user id and drops the matching cache entry.
 */
package com.melnovio.common.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.billingclient.util.PurchaseCallbackHandler;
import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.PrefsUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.R;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.pay.entity.OfficalPaymentInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.entity.UserInfo;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.DialogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import account.SessionManager;
import error.ErrorInfo;

public class PayManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile PayManager instance;
    private GoogleBillingUtil billingUtil;
    /**
     * User id the server returned on the last successful verification, kept in memory and under
     * subUserIdKey; 0 means none is stored, which buySubscription treats as no owner to check.
     */
    private int subUserId;
    /**
     * Every change made through addPayCache or removeVerifiedEntry rewrites the whole list as JSON
     * under payCacheKey.
     */
    private List<PurchaseInfo> payCache;
    private final String TAG = this.getClass().getSimpleName();
    private final String payCacheKey = "key_pay_cache";
    private final String subUserIdKey = "key_sub_user_id";
    private GoodsInfo currentGoods;

    private PayManager() {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson rebuilds
        // PurchaseInfo objects rather than plain maps.
        Type type = new TypeToken<ArrayList<PurchaseInfo>>() {
        }.getType();
        String payCacheStr = "";
        // A failure while reading or parsing the stored JSON is only printed; payCache then stays
        // null and the check below swaps in an empty list, so a corrupt entry does not stop
        // construction.
        try {
            payCacheStr = (String) PrefsUtils.getGlobalValue(payCacheKey, "");
            payCache = (List<PurchaseInfo>) JsonUtils.fromJsonType(payCacheStr, type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (payCache == null) {
            payCache = new ArrayList<>();
        }
        this.subUserId = (Integer) PrefsUtils.getGlobalValue(subUserIdKey, 0);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * managers.
     */
    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }


    /**
     * Returns true when the session reports a verified email. Otherwise it shows a one-button
     * dialog whose button refreshes the user info and dismisses it, and returns false at once
     * without waiting for that refresh.
     */
    private boolean checkEmailVerified(Context context) {
        if (!SessionManager.getInstance().isEmailVerified()) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(context);
            CommonAlertDialog emailDialog = builder.setSingleMode().setTitle("Email not verified")
                    .setContent("Please click verify in your email")
                    .setSingleButton(new CommonAlertDialog.ButtonClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SessionManager.getInstance().refreshUserInfo().subscribe();
                            dialog.dismiss();
                        }
                    }).create();
            emailDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Continues a purchase after buy has set up reporting. It checks the Play purchases on the
     * device against the session's subscription flag and the stored owner id before launching the
     * flow.
     */
    private void buySubscription(Activity activity, GoodsInfo goodsInfo, int requestId) {
        // Checked before goodsInfo, so a null goods still reaches the web payment page on other
        // channels.
        if (!AppUtils.isGoogleChannel()) {
            loadPaymentInfo(activity, requestId);
            return;
        }

        if (goodsInfo == null) {
            ToastUtils.showToast(activity.getResources().getString(R.string.product_info_err));
            LogUtils.i("buySubs but info is null");
            return;
        }
        currentGoods = goodsInfo;
        FirebaseTracker.getInstance().logEvent("GOODS_CLICK");
        UserInfo userInfoOrEmpty = SessionManager.getInstance().getUserInfoOrEmpty();
        String userId = String.valueOf(userInfoOrEmpty.user_id);
        boolean isSubscription = userInfoOrEmpty.subscribed;
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showToast(activity.getString(R.string.goto_login));
            return;
        }
        List<Purchase> purchases = PayManager.getInstance().queryPurchases(activity);

        // No Play purchase on this device: if the server already marks the user subscribed, a
        // dialog offers to refresh the user info instead of buying again; otherwise a fresh flow
        // starts with empty strings for the existing product and token.
        if (ListUtils.isEmpty(purchases)) {
            if (isSubscription) {
                DialogUtils.showUpdateDialog(activity, activity.getResources().getString(R.string.already_subscribed), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SessionManager.getInstance().refreshUserInfo().subscribe();
                    }
                });
                LogUtils.i("buySubs but hasSubscribed and show Dialog");
            } else {
                LogUtils.i("buySubs not Subscribed , to goggleSubs");
                launchPurchaseFlow(activity, goodsInfo.getGoogle_product_id(), String.valueOf(SessionManager.getInstance().getUserId()), "", "");
            }
        } else {
            for (int i = 0; i < purchases.size(); i++) {
                LogUtils.i(TAG, "Purchase => " + purchases.get(i).toString());
            }
            // Only the first purchase is passed on as the one being replaced; the loop above just
            // logs them all.
            Purchase purchase = purchases.get(0);
            LogUtils.i("buySubs has google Subscribed and userId = " + subUserId);
            // Example: with subUserId 42, user 42 gets the upgrade flow and user 7 only sees a
            // warning whose button does nothing; with subUserId 0 no owner is known and the flow
            // launches for any user.
            if (subUserId != 0) {
                if (userId.equals(String.valueOf(subUserId))) {
                    launchPurchaseFlow(activity, goodsInfo.getGoogle_product_id(), String.valueOf(SessionManager.getInstance().getUserId()), purchase.getProducts().get(0), purchase.getPurchaseToken());
                } else {
                    DialogUtils.showUpdateDialog(activity, activity.getString(R.string.warning_text2), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    });
                }
            } else {
                launchPurchaseFlow(activity, goodsInfo.getGoogle_product_id(), String.valueOf(SessionManager.getInstance().getUserId()), purchase.getProducts().get(0), purchase.getPurchaseToken());
            }
        }
    }

    /**
     * Clears the listener's previous request, reports event 30 under requestId, then continues in
     * buySubscription, either directly or once loginOrRegister emits a user.
     */
    @SuppressLint("CheckResult")
    public void buy(@NonNull Activity activity, @NonNull PayBillingListener billingListener, @Nullable GoodsInfo goods, int requestId) {
        // Cleared first so that billing callbacks never report under a stale request id.
        billingListener.reset2();
        if (goods == null) {
            ToastUtils.showToast(activity.getResources().getString(R.string.product_info_err));
            LogUtils.i("buySubs but info is null");
            SubscriptionManager.getInstance().loadGoods();
            return;
        }

        ReportManager.getInstance().getAnalyticsApi()
                .reportPayEvent(requestId, SubscriptionManager.getProductId(goods), 30);
        if (!SessionManager.getInstance().isLoggedIn()) {
            LogUtils.i("buySubs but not login");
            // The purchase that follows shows dialogs and toasts: it goes on on the main thread.
            SessionManager.getInstance().loginOrRegister().observeOn(AndroidSchedulers.mainThread()).subscribe(
                    userInfo -> {
                        // The request is bound only after login succeeds; a login error goes to
                        // RestoreErrorConsumer, whose error info ends in a toast, and no purchase
                        // starts.
                        billingListener.setRequest(requestId, SubscriptionManager.getProductId(goods));
                        buySubscription(activity, goods, requestId);
                    }, new RestoreErrorConsumer());
        } else {
            // Set before buySubscription so failure or cancel callbacks of the launched flow are
            // reported with this request and product id.
            billingListener.setRequest(requestId, SubscriptionManager.getProductId(goods));
            buySubscription(activity, goods, requestId);
        }
    }


    /**
     * Sends the purchase JSON and signature to the server and runs handlePaySuccess on its answer;
     * a server error passes downstream with the owner id and cache unchanged.
     */
    public Observable<ChargeReportInfo> verifyPurchase(String jsonPurchases, String signature, boolean isSubscription) {
        return ApiService.getInstance().reportGooglePlayCharge(jsonPurchases, signature, isSubscription)
                .flatMap(chargeReportInfo -> handlePaySuccess(jsonPurchases, chargeReportInfo));
    }

    /**
     * Stores the returned user_id as the new owner in memory and prefs, drops cached entries whose
     * JSON equals originalJson, and re-emits the same info.
     */
    private ObservableSource handlePaySuccess(String originalJson, ChargeReportInfo info) throws Exception {
        subUserId = info.user_id;
        PrefsUtils.putGlobalValue(subUserIdKey, subUserId);
        removeVerifiedEntry(originalJson);
        return Observable.just(info);
    }

    /**
     * Empties the in-memory list and overwrites the stored JSON with an empty string.
     */
    public void clearPayCache() {
        if (!ListUtils.isEmpty(payCache)) {
            payCache.clear();
        }
        PrefsUtils.putGlobalValue(payCacheKey, "");
    }

    /**
     * Passes the products as the second setSkus argument with null first, and queries the
     * subscription inventory only if setBillingListener has already built billingUtil.
     */
    public void initBilling(Activity activity, @Nullable String[] products) {
        GoogleBillingUtil.setSkus(null, products);
        if (billingUtil != null) {
            billingUtil.querySubsInventory(activity);
        }
    }

    /**
     * Picks the event code: 31 only for success with no throwable, 33 for an IOException, 32 for
     * anything else. Example: success true with an IllegalStateException gives 32, and success
     * false with no throwable also gives 32.
     */
    public void reportPayResult(int requestId, String productId, boolean success, Throwable throwable) {
        if (success && throwable == null) {
            ReportManager.getInstance().getAnalyticsApi()
                    .reportPayEvent(requestId, productId, 31);
        } else if (throwable instanceof IOException) {
            ReportManager.getInstance().getAnalyticsApi().reportPayEvent(requestId, productId, 33);
        } else {
            ReportManager.getInstance().getAnalyticsApi().reportPayEvent(requestId, productId, 32);
        }
    }

    /**
     * Event 35 carries the billing result code and detail message along with the request and
     * product.
     */
    private void reportPurchaseFailure(int requestId, String productId, int resultCode, String detailMessage) {
        ReportManager.getInstance().getAnalyticsApi()
                .reportPayEventDetail(requestId, productId, 35, resultCode, detailMessage);
    }

    private void reportPurchaseCancel(int requestId, String productId) {
        ReportManager.getInstance().getAnalyticsApi()
                .reportPayEvent(requestId, productId, 34);
    }

    /**
     * Only isSuccess chooses between 41 and 42; the throwable does not change the code.
     */
    public void reportPayOutcome(int requestId, String productId, boolean isSuccess, Throwable throwable) {
        ReportManager.getInstance().getAnalyticsApi()
                .reportPayEvent(requestId, productId, isSuccess ? 41 : 42);
    }

    /**
     * Appends without checking for duplicates, then rewrites the whole list to prefs, so each call
     * costs a full serialization.
     */
    public void addPayCache(PurchaseInfo payInfo) {
        LogUtils.i(TAG, "addPayResult = " + payInfo);
        payCache.add(payInfo);
        PrefsUtils.putGlobalValue(payCacheKey, JsonUtils.toJson(payCache));
    }

    /**
     * Billing callback that remembers which request and product the current flow belongs to, and
     * turns purchase failures and cancels into analytics events through the PayManager singleton.
     */
    public static class PayBillingListener extends PurchaseCallbackHandler {

        /**
         * Boxed so that null means never set; reportResult ignores null and any value of 0 or
         * less.
         */
        private Integer requestId;
        private String productId;


        /**
         * After the parent handles the tag, a PURCHASE tag goes to reportResult with no code
         * whatever isSuccess is, which sends event 35 with -9999 when a request is set.
         */
        @Override
        public void handleListenerTag(@NonNull GoogleBillingUtil.GoogleBillingListenerTag googleBillingListenerTag,
                                      boolean isSuccess) {
            super.handleListenerTag(googleBillingListenerTag, isSuccess);
            if (GoogleBillingUtil.GoogleBillingListenerTag.PURCHASE.equals(googleBillingListenerTag)) {
                reportResult(null, null);
            }
        }

        /**
         * For a PURCHASE result it toasts the failure text through the application context, so no
         * Activity is needed, then reports the result code.
         */
        @Override
        public void onBillingResult(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tag, int resultCode, boolean isSuccess) {
            super.onBillingResult(tag, resultCode, isSuccess);
            if (GoogleBillingUtil.GoogleBillingListenerTag.PURCHASE.equals(tag)) {
                ToastUtils.showToast(FobApp.getAppContext(), FobApp.getAppContext().getResources().getString(R.string.purchase_fail));
                reportResult(resultCode, null);
            }
        }

        /**
         * Example: requestId 5 with code 1 sends cancel event 34; code 7 sends 35 with 7; a null
         * code sends 35 with -9999; requestId -1 after reset2 sends nothing.
         */
        private void reportResult(Integer resultCode, String detailMessage) {
            if (requestId != null && requestId > 0) {
                if (resultCode != null && resultCode == 1) {
                    PayManager.getInstance().reportPurchaseCancel(requestId, productId);
                } else {
                    PayManager.getInstance().reportPurchaseFailure(requestId, productId, resultCode == null ? -9999 : resultCode, detailMessage);
                }
            }
        }

        public void setRequest(int requestId, String productId) {
            this.requestId = requestId;
            this.productId = productId;
        }

        /**
         * Returns the listener to the no-request state: -1 fails the requestId > 0 check, so
         * callbacks report nothing until setRequest runs.
         */
        public void reset2() {
            setRequest(-1, "");
        }
    }

    /**
     * Writes requestId straight into a PayBillingListener, leaving its productId as it was, then
     * registers the listener and builds billingUtil.
     */
    public void setBillingListener(Activity activity, PurchaseCallbackHandler billingListener, int requestId) {
        if (billingListener instanceof PayBillingListener) {
            ((PayBillingListener) billingListener).requestId = requestId;
        }
        billingUtil = GoogleBillingUtil.getInstance().addBillingListener(activity, billingListener).build(activity);
    }

    public void removeBillingListener(PurchaseCallbackHandler billingListener) {
        GoogleBillingUtil.getInstance().removeBillingListener(billingListener);
    }

    public void launchPurchaseFlow(Activity activity, String productId, String uid, String token, String source) {
        billingUtil.purchaseSubs(activity, productId, uid, token, source);
    }

    /**
     * Swaps the list reference without writing prefs; the list must be non-null because
     * addPayCache and removeVerifiedEntry use it directly.
     */
    public void setPayCache(List<PurchaseInfo> payCache) {
        this.payCache = payCache;
    }

    public boolean hasPayCache() {
        return ListUtils.isNotEmpty(payCache);
    }

    /**
     * Removes every cached entry whose originalJson equals the given JSON. It uses the iterator,
     * so removing during the loop does not throw ConcurrentModificationException, then refreshes
     * the user info and persists the shorter list.
     */
    public void removeVerifiedEntry(String originalJson) {
        LogUtils.i(TAG, "verifySuccess = " + originalJson + " | cacheSize = " + payCache.size());
        Iterator<PurchaseInfo> iterator = payCache.iterator();

        while (iterator.hasNext()) {
            PurchaseInfo next = iterator.next();
            if (next.originalJson.equals(originalJson)) {
                iterator.remove();
            }
        }

        // The refresh is started even when no entry matched.
        SessionManager.getInstance().refreshUserInfo().subscribe();
        PrefsUtils.putGlobalValue(payCacheKey, JsonUtils.toJson(payCache));
        LogUtils.i(TAG, "afterRemove  cacheSize = " + payCache.size());
    }

    public List<Purchase> queryPurchases(Activity activity) {
        return billingUtil.queryPurchases(activity);
    }

    /**
     * Returns the live list: caller changes show here but are not persisted until the next add or
     * remove.
     */
    public List<PurchaseInfo> getPayCache() {
        return payCache;
    }

    public GoodsInfo getCurrentGoods() {
        return currentGoods;
    }

    public void connectBilling(Activity activity) {
        GoogleBillingUtil.getInstance().connect(activity);
    }

    /**
     * Fetches the official payment links and opens the payment page; errors go to
     * PayErrorConsumer, whose error info ends in a toast.
     */
    @SuppressLint("CheckResult")
    public void loadPaymentInfo(Context context, int requestId) {
        ApiService.getInstance().getOfficialPaymentLinks()
                .subscribe(linkInfoBean -> openPaymentPage(context, linkInfoBean), new PayErrorConsumer());
    }

    private void openPaymentPage(Context context, OfficalPaymentInfo linkInfoBean) throws Exception {
        openPaymentLink(linkInfoBean, context);
    }

    /**
     * Opens the link only when the info, its links and the payment URL are all present and some
     * activity can handle the VIEW intent; otherwise it does nothing.
     */
    private void openPaymentLink(OfficalPaymentInfo linkInfoBean, Context context) {
        if (linkInfoBean != null && linkInfoBean.getLinks() != null && !TextUtils.isEmpty(linkInfoBean.getLinks().getPayment())) {
            Uri paymentUri = Uri.parse(linkInfoBean.getLinks().getPayment());
            Intent intent = new Intent("android.intent.action.VIEW", paymentUri);
            // Checking resolveActivity first avoids the ActivityNotFoundException startActivity
            // throws when no app handles the URI.
            if (intent.resolveActivity(FobApp.getAppContext().getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    private static void toastRestoreError(ErrorInfo errorInfo) throws Exception {
        ToastUtils.showToast(errorInfo.getErrorMsg());
    }

    /**
     * Called from onErrorInfo, which declares no checked exceptions; any throwable from the toast
     * helper is rethrown unchanged through rethrow rather than wrapped.
     */
    public static void reportPayError(ErrorInfo errorInfo) {
        try {
            toastPayError(errorInfo);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void toastPayError(ErrorInfo errorInfo) throws Exception {
        ToastUtils.showToast(errorInfo.getErrorMsg());
    }

    public static void reportRestoreError(ErrorInfo errorInfo) {
        try {
            toastRestoreError(errorInfo);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow(...); the method
        // never returns.
        throw (T) thrown;
    }

}
