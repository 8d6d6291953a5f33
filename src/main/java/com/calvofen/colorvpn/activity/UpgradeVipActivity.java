/*
 * Screen that offers a monthly and a yearly subscription, shows their prices, and starts purchase
 * or restore flows. onCreate binds the views and calls loadPrices, which registers the inner
 * BillingCallback with PayManager and subscribes to the goods load; results land in onGoodsLoaded,
 * while errors travel through UpgradeVipPriceConsumer to handlePriceError. Restores follow the
 * same pattern through UpgradeVipRestoreConsumer. Each asynchronous step shows a loading dialog
 * that its callbacks dismiss, and the entrance read from the starting Intent is passed to billing,
 * purchase and analytics calls.
 */
package com.calvofen.colorvpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calvofen.colorvpn.R;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.ToastUtils;
import com.rxjava.rxlife.RxLife;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.PayManager;
import com.melnovio.common.pay.PurchaseInfo;
import com.melnovio.common.pay.SubscriptionManager;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsInfo;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.widget.TikActionBar;

import error.ErrorInfo;

import java.util.List;

@SuppressLint("NonConstantResourceId")
public class UpgradeVipActivity extends BaseActivity {
    /**
     * Instance log tag; getClass() makes it the runtime class's simple name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * A single callback instance is shared by setBillingListener and every buy call, so SKU and
     * purchase events from both paths reach the same handlers.
     */
    private final BillingCallback billingCallback = new BillingCallback();
    @BindView(R.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R.id.tv_month_name)
    TextView tvMonthName;
    @BindView(R.id.tv_month_price)
    TextView tvMonthPrice;
    @BindView(R.id.cb_month)
    CheckBox cbMonth;
    @BindView(R.id.iv_year_discount)
    ImageView ivYearDiscount;
    @BindView(R.id.tv_year_name)
    TextView tvYearName;
    @BindView(R.id.tv_year_price)
    TextView tvYearPrice;
    @BindView(R.id.cb_year)
    CheckBox cbYear;
    /**
     * Stays -1 when the starting Intent carries no entrance extra, and that -1 is then forwarded
     * unchanged to billing and analytics.
     */
    private int entrance = -1;

    private void loadPrices() {
        tikActionBar.setRightTitleColor(ContextCompat.getColor(this, R.color.color_999BFF));
        showDialogRes(R.string.loading, true);
        PayManager.getInstance().setBillingListener(this, billingCallback, entrance);
        // RxLife.asOnMain ties the subscription to this activity's lifecycle and delivers
        // callbacks on the main thread, which the view updates in onGoodsLoaded need; failures go
        // to UpgradeVipPriceConsumer rather than to a method reference.
        SubscriptionManager.getInstance().loadGoodsWithPrices(this, tvMonthPrice, tvYearPrice, tvYearPrice, true, 18)
                .as(RxLife.asOnMain(this))
                .subscribe(this::onGoodsLoaded, new UpgradeVipPriceConsumer(this));
        // The action bar's right-side title acts as the restore button.
        tikActionBar.setRightClickListener(this::onRestoreClick);
    }

    /**
     * A failed reload shows an error toast, and a successful reload shows a toast only when goods
     * is non-null and non-empty, so an empty success just closes the dialog without a message.
     */
    private void onGoodsReloaded(GoodListInfo goodListInfo) throws Exception {
        dismissDialog();
        if (!goodListInfo.isSuccess()) {
            ToastUtils.showToast(R.string.products_reload_failed);
        } else if (goodListInfo.goods != null && !goodListInfo.goods.isEmpty()) {
            ToastUtils.showToast(R.string.products_reloaded);
        }
    }

    private void onGoodsReloadFailed(Throwable throwable) throws Exception {
        dismissDialog();
        ToastUtils.showToast(R.string.products_reload_failed);
    }

    /**
     * Product names are filled in only for the products SubscriptionManager holds. When yearly
     * goods exist, the yearly box is pre-checked and the discount badge shows for any nonzero
     * discount; a discount of 0 hides the badge with GONE, so it takes up no space.
     */
    private void onGoodsLoaded(GoodListInfo goodListInfo) throws Exception {
        dismissDialog();
        if (SubscriptionManager.getInstance().getMonthGoods() != null) {
            tvMonthName.setText(SubscriptionManager.getInstance().getMonthGoods().name);
        }
        if (SubscriptionManager.getInstance().getYearGoods() != null) {
            cbYear.setChecked(true);
            tvYearName.setText(SubscriptionManager.getInstance().getYearGoods().name);
            if (SubscriptionManager.getInstance().getYearGoods().getDiscount() != 0) {
                ivYearDiscount.setVisibility(View.VISIBLE);
            } else {
                ivYearDiscount.setVisibility(View.GONE);
            }
        }
    }

    private void onPriceError(ErrorInfo errorInfo) throws Exception {
        dismissDialog();
        ToastUtils.showToast(this, errorInfo.getErrorMsg());
        tvMonthPrice.setText(getString(R.string.month_price, "--"));
        tvYearPrice.setText(getString(R.string.month_price, "--"));
        tvYearPrice.setText(getString(R.string.recommend_price_tips, "--", "--%"));
    }

    /**
     * A user_id of 0 in the report is treated as nothing to restore; any other value shows the
     * success message.
     */
    private void onRestoreResult(ChargeReportInfo result) throws Exception {
        dismissDialog();
        if (result.user_id == 0) {
            ToastUtils.showToast(getResources().getString(R.string.nothing_restore));
        } else {
            ToastUtils.showToast(getResources().getString(R.string.restore_success));
        }
    }

    private void onRestoreError(ErrorInfo errorInfo) throws Exception {
        dismissDialog();
        ToastUtils.showToast(errorInfo.getErrorMsg());
    }

    /**
     * Shows the loading dialog and reports analytics before calling restore; both the restore
     * result and its errors are bound to this activity's lifecycle on the main thread.
     */
    private void onRestoreClick(View v) {
        LogUtils.i(TAG, "have pay cache");
        showDialogRes(R.string.loading, true);
        ReportManager.getInstance().getAnalyticsApi().reportEvent(entrance, 40);
        SubscriptionManager.getInstance().restore(this, true, entrance)
                .as(RxLife.asOnMain(this))
                .subscribe(this::onRestoreResult, new UpgradeVipRestoreConsumer(this));
    }

    /**
     * The entrance travels as the "entrance" Intent extra, which onCreate reads back using the
     * same key.
     */
    public static void start(Activity activity, int entrance) {
        activity.startActivity(new Intent(activity, UpgradeVipActivity.class)
                .putExtra("entrance", entrance));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind must follow setContentView so that the views exist, and loadPrices must
        // follow bind because it touches the bound fields.
        setContentView(R.layout.activity_upgrade_vip);
        ButterKnife.bind(this);
        entrance = getIntent().getIntExtra("entrance", -1);
        loadPrices();
        ReportManager.getInstance().getAnalyticsApi().reportEvent(entrance, 10);
    }

    @OnClick({R.id.rl_month, R.id.rl_year, R.id.btn_subscribe})
    public void onClick(View v) {
        // The two rows act like radio buttons: tapping one checks its box and clears the other.
        switch (v.getId()) {
            case R.id.rl_month:
                cbMonth.setChecked(true);
                cbYear.setChecked(false);
                break;
            case R.id.rl_year:
                cbMonth.setChecked(false);
                cbYear.setChecked(true);
                break;
            case R.id.btn_subscribe:
                // Outside the Google channel the plan selection is ignored, and PayManager's
                // payment-info flow runs instead.
                if (!AppUtils.isGoogleChannel()) {
                    PayManager.getInstance().loadPaymentInfo(this, entrance);
                    break;
                } else {
                    // The monthly box wins if both are checked; if neither is checked, the tap
                    // does nothing.
                    if (cbMonth.isChecked()) {
                        GoodsInfo info = SubscriptionManager.getInstance().getMonthGoods();
                        if (checkGoodsLoaded(info)) {
                            PayManager.getInstance().buy(this, billingCallback, info, entrance);
                        }
                    } else if (cbYear.isChecked()) {
                        GoodsInfo info = SubscriptionManager.getInstance().getYearGoods();
                        if (checkGoodsLoaded(info)) {
                            PayManager.getInstance().buy(this, billingCallback, info, entrance);
                        }
                    }
                }
        }
    }

    /**
     * Returns true only when the product is already loaded. For null it starts a reload behind a
     * loading dialog and returns false, so the user must tap subscribe again after the reload
     * toast.
     */
    private boolean checkGoodsLoaded(@Nullable GoodsInfo info) {
        if (info == null) {
            showDialogRes(R.string.loading, true);
            SubscriptionManager.getInstance().loadGoods()
                    .as(RxLife.asOnMain(this))
                    .subscribe(this::onGoodsReloaded, this::onGoodsReloadFailed);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PayManager.getInstance().connectBilling(this);
        ReportManager.getInstance().getAnalyticsApi().reportEvent(entrance, 50);
    }

    /**
     * Static bridge used by UpgradeVipPriceConsumer: onErrorInfo declares no checked exceptions,
     * so any exception from the private onPriceError is rethrown through sneakyThrow without being
     * wrapped.
     */
    public static void handlePriceError(UpgradeVipActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onPriceError(errorInfo);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Same bridge for UpgradeVipRestoreConsumer, reaching the private onRestoreError.
     */
    public static void handleRestoreError(UpgradeVipActivity activity, ErrorInfo errorInfo) {
        try {
            activity.onRestoreError(errorInfo);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * 自定义billing回调
     */
    private class BillingCallback extends PayManager.PayBillingListener {
        @Override
        public void onSkuDetailsResult(@androidx.annotation.NonNull String type, @androidx.annotation.NonNull List<SkuDetails> skuDetailsList, boolean completed) {
            // The superclass runs first so that PayManager's own handling is kept. Prices are
            // rewritten only when exactly two SKU details arrive, and any exception there is
            // logged so it does not escape the billing callback.
            super.onSkuDetailsResult(type, skuDetailsList, completed);
            if (!ListUtils.isEmpty(skuDetailsList) && skuDetailsList.size() == 2) {
                try {
                    SubscriptionManager.getInstance().updatePricesFromSkuDetails(skuDetailsList, tvMonthPrice, tvYearPrice, tvYearPrice, true, 18);
                } catch (Exception e) {
                    LogUtils.e(TAG, "onQuerySuccess Error => " + e);
                }
            }
        }

        @Override
        public boolean shouldAcknowledge(@androidx.annotation.NonNull Purchase purchase, boolean isSubs) {
            // For subscriptions, the purchase JSON and signature are cached and handed to
            // ColorPayStatusActivity before this screen finishes; in either case, the acknowledge
            // decision is left to the superclass.
            if (isSubs) {
                PayManager.getInstance().addPayCache(new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()));
                ColorPayStatusActivity.start(UpgradeVipActivity.this, purchase.getOriginalJson(), purchase.getSignature());
                finish();
            }
            return super.shouldAcknowledge(purchase, isSubs);
        }
    }

}
