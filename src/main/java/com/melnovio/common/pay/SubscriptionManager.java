/*
 * Loads subscription goods from the server and keeps three of them by list position, as first,
 * year and month goods, shared by the restore path and the price labels. restore fetches the
 * goods, registers their Play product ids, reads the purchases on the device through PayManager
 * and verifies the first with the server, reporting outcome events for automatic restores.
 * loadGoodsWithPrices binds server prices to the given TextViews on the main thread and starts
 * billing. updatePricesFromSkuDetails later overwrites those labels and the goods' price fields
 * with Play store prices.
 */
package com.melnovio.common.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.NumberUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.pay.entity.ChargeReportInfo;
import com.melnovio.common.pay.entity.GoodListInfo;
import com.melnovio.common.pay.entity.GoodsInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.NumberFormat;
import java.util.List;

public class SubscriptionManager {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile SubscriptionManager instance;
    /**
     * The three goods fields stay null until a server list with at least three entries is parsed;
     * later lists shorter than that leave them as they were.
     */
    private GoodsInfo yearGoods;
    private GoodsInfo firstGoods;
    private GoodsInfo monthGoods;

    final String TAG = this.getClass().getSimpleName();

    private SubscriptionManager() {
    }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a cold request, so the goods fields are filled only when someone subscribes; each
     * emitted list goes through parseGoods before the subscriber sees it.
     */
    public Observable<GoodListInfo> loadGoods() {
        return ApiService.getInstance().getGoodList("subscription")
                .doOnNext(this::parseGoods);
    }

    /**
     * Chains the goods request and the restore, so restorePurchases runs after parseGoods has
     * stored the goods from this same response.
     */
    @SuppressLint("CheckResult")
    public Observable<ChargeReportInfo> restore(BaseActivity activity, boolean isAutoRestore, int requestId) {
        return loadGoods()
                .flatMap(goodListInfo -> SubscriptionManager.restorePurchases(activity, isAutoRestore, requestId, goodListInfo));
    }


    /**
     * Registers the goods ids as SKUs, reads the Play purchases on the device and verifies only
     * the first with the server. With none, it emits an empty ChargeReportInfo so the chain still
     * yields an item. Year and month goods must already be set, since their ids are read without
     * null checks.
     */
    private static ObservableSource restorePurchases(BaseActivity activity, boolean isAutoRestore, int requestId, GoodListInfo goodListInfo) throws Exception {
        // The first goods id joins the SKU list only when it is non-empty.
        if (!StringUtils.isEmpty(SubscriptionManager.getInstance().getFirstGoods().google_product_id)) {
            GoogleBillingUtil.setSkus(null,
                    new String[]{SubscriptionManager.getInstance().getYearGoods().google_product_id,
                            SubscriptionManager.getInstance().getMonthGoods().google_product_id,
                            SubscriptionManager.getInstance().getFirstGoods().google_product_id});
        } else {
            GoogleBillingUtil.setSkus(null,
                    new String[]{SubscriptionManager.getInstance().getYearGoods().google_product_id,
                            SubscriptionManager.getInstance().getMonthGoods().google_product_id});
        }
        // Needs PayManager's billing utility, built by setBillingListener, to be in place.
        List<Purchase> purchases = PayManager.getInstance().queryPurchases(activity);
        if (!ListUtils.isEmpty(purchases)) {
            Purchase purchase = purchases.get(0);
            LogUtils.i("purchase = " + purchase + " | isAcknowledged = "
                    + purchase.isAcknowledged());
            // isAutoRestore is also passed as verifyPurchase's subscription flag. The side hooks
            // report outcomes for automatic restores only, and an error still reaches the
            // subscriber after doOnError reports it.
            return PayManager.getInstance()
                    .verifyPurchase(purchase.getOriginalJson(),
                            purchase.getSignature(),
                            isAutoRestore)
                    .doOnNext(info -> handleRestoreSuccess(isAutoRestore, requestId, purchase, info))
                    .doOnError(throwable -> handleRestoreError(isAutoRestore, requestId, purchase, throwable));
        } else {
            // With no purchase, an automatic restore reports outcome 42 with an empty product id;
            // a manual one reports nothing.
            if (isAutoRestore) {
                PayManager.getInstance().reportPayOutcome(requestId, "", false, null);
            }
            LogUtils.i("autoRestore but nothing ");
        }
        return Observable.just(new ChargeReportInfo());
    }

    /**
     * Reports 41 or 42 from info.isSuccess, under the purchase's first product.
     */
    private static void handleRestoreSuccess(boolean isAutoRestore, int requestId, Purchase purchase, ChargeReportInfo info) throws Exception {
        if (isAutoRestore) {
            PayManager.getInstance().reportPayOutcome(requestId, getFirstProductId(purchase), info.isSuccess(), null);
        }
    }

    private static void handleRestoreError(boolean isAutoRestore, int requestId, Purchase purchase, Throwable throwable) throws Exception {
        if (isAutoRestore)
            PayManager.getInstance().reportPayOutcome(requestId, getFirstProductId(purchase), false, throwable);
    }


    /**
     * Returns an empty string for a purchase with no products instead of failing on get(0).
     */
    public static String getFirstProductId(@NonNull Purchase purchase) {
        List<String> strings = purchase.getProducts();
        return strings.isEmpty() ? "" : strings.get(0);

    }

    /**
     * Fills the labels at once from goods already loaded, so they are not blank while the request
     * runs, then refreshes them when the list arrives; the main-thread switch is needed because
     * applyGoods writes to TextViews.
     */
    public Observable<GoodListInfo> loadGoodsWithPrices(Activity activity, TextView tvYearPriceBefore, TextView tvYearPriceAfter, TextView tvPriceTip, boolean isPopVersion, int size) {
        if (yearGoods != null && monthGoods != null) {
            bindPriceViews(tvYearPriceBefore, tvYearPriceAfter, tvPriceTip, isPopVersion, size);
        }
        return ApiService.getInstance().getGoodList("subscription")
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(goodList -> applyGoods(tvYearPriceBefore, tvYearPriceAfter, tvPriceTip, isPopVersion, size, activity, goodList));
    }

    /**
     * Shows the month price in the first view, the year price divided by 12 in the second and the
     * full year price in the tip, formatted with at most two decimals in the default locale.
     * Example: month 999 gives 9.99; year 5999 gives 59.99, and 59.99 / 12 = 4.9991... rounds to
     * 5.00, which prints as 5.
     */
    private void bindPriceViews(TextView tvPriceBeforeMonth, TextView tvPriceAfter, TextView tvPriceTip, boolean isPopVersion, int size) {
        double monthPrice = (double) monthGoods.getPresent_price() / 100d;
        double yearPrice = (double) yearGoods.getPresent_price() / 100d;
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        tvPriceBeforeMonth.setText(new SimplifySpanBuild().append(new SpecialTextUnit(DisplayUtils.getResources2().getString(R.string.price_sign)).setTextSize(size))
                .append(new SpecialTextUnit(String.valueOf(numberFormat.format(monthPrice))).setTextSize(size))
                .append(DisplayUtils.getResources2().getString(R.string.mo))
                .build());

        tvPriceAfter.setText(new SimplifySpanBuild(DisplayUtils.getResources2().getString(R.string.price_sign))
                .append(new SpecialTextUnit(String.valueOf(numberFormat.format(yearPrice / 12))).setTextSize(size))
                .append(DisplayUtils.getResources2().getString(R.string.mo))
                .build());
        if (isPopVersion) {
            // The pop version appends the year unit at a fixed size 14, and the percentage in the
            // tip is the literal 40%.
            tvPriceTip.setText(new SimplifySpanBuild().append(new SpecialTextUnit(DisplayUtils.getStringFormatted(R.string.yearly_price_tips, DisplayUtils.getResources2().getString(R.string.price_sign) + numberFormat.format(yearPrice), "40%")).setTextSize(size))
                    .append(new SpecialTextUnit(DisplayUtils.getResources2().getString(R.string.yr)).setTextSize(14))
                    .build()
            );
        } else {
            tvPriceTip.setText(DisplayUtils.getStringFormatted(R.string.recommend_price_upgrade_tips, DisplayUtils.getResources2().getString(R.string.price_sign) + numberFormat.format(yearPrice)));
        }
    }

    /**
     * Takes goods by position: index 0 is first goods, 1 year, 2 month; entries after the third
     * are ignored, and shorter lists change nothing.
     */
    private void parseGoods(GoodListInfo goodListInfo) throws Exception {
        List<GoodsInfo> goods = goodListInfo.goods;
        if (ListUtils.isNotEmpty(goods) && goods.size() >= 3) {
            this.firstGoods = goods.get(0);
            this.yearGoods = goods.get(1);
            this.monthGoods = goods.get(2);
        }
    }

    /**
     * Same positional parse as parseGoods, then binds the labels and starts billing with only the
     * year and month ids; initBilling is skipped when either id is empty.
     */
    private void applyGoods(TextView tvYearPriceBefore, TextView tvYearPriceAfter, TextView tvPriceTip, boolean isPopVersion, int size, Activity activity, GoodListInfo goodListInfo) throws Exception {
        List<GoodsInfo> goods = goodListInfo.goods;
        if (ListUtils.isNotEmpty(goods) && goods.size() >= 3) {
            this.firstGoods = goods.get(0);
            this.yearGoods = goods.get(1);
            this.monthGoods = goods.get(2);
            bindPriceViews(tvYearPriceBefore, tvYearPriceAfter, tvPriceTip, isPopVersion, size);
            if (!StringUtils.isEmpty(yearGoods.google_product_id)
                    && !StringUtils.isEmpty(monthGoods.google_product_id)) {
                PayManager.getInstance().initBilling(activity, new String[]{yearGoods.google_product_id, monthGoods.google_product_id});
            }
        }
    }

    /**
     * Replaces server prices with Play store prices for each SKU that a goods id ends with;
     * nothing happens until both year and month goods are loaded.
     */
    public void updatePricesFromSkuDetails(List<SkuDetails> skuDetailsList, TextView tvYearPriceBefore, TextView tvYearPriceAfter, TextView tvPriceTip, boolean isPopVersion, int size) {
        if (yearGoods != null && monthGoods != null) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            for (SkuDetails details : skuDetailsList) {
                if (yearGoods.getGoogle_product_id().endsWith(details.getSku())) {
                    yearGoods.setLocal_price(details.getPrice());
                    // For the year goods, priceMonth holds the full price (micros / 1,000,000) and
                    // priceYear that price over twelve months. Example: 59,990,000 micros gives
                    // 59.99 and about 5 per month, the exact digits depending on
                    // NumberUtils.divide.
                    String priceMonth = NumberUtils.divide(String.valueOf(details.getPriceAmountMicros()), String.valueOf(1000000));
                    String priceYear = NumberUtils.divide(String.valueOf(details.getPriceAmountMicros()), String.valueOf(1000000 * 12));
                    yearGoods.setGp_price(priceMonth);
                    yearGoods.setPrice_currency_code(details.getPriceCurrencyCode());
                    // Labels built here start with the currency code and a space instead of the
                    // price sign resource, for example USD 59.99.
                    String priceMonth2 = details.getPriceCurrencyCode() + " ";
                    tvYearPriceAfter.setText(new SimplifySpanBuild().append(priceMonth2)
                            .append(new SpecialTextUnit(priceYear).setTextSize(size))
                            .append(DisplayUtils.getResources2().getString(R.string.mo))
                            .build());
                    if (isPopVersion) {
                        tvPriceTip.setText(new SimplifySpanBuild()
                                .append(new SpecialTextUnit(DisplayUtils.getStringFormatted(R.string.yearly_price_tips, priceMonth2 + priceMonth, "40%")).setTextSize(size))
                                .append(new SpecialTextUnit(DisplayUtils.getResources2().getString(R.string.yr)).setTextSize(14))
                                .build()
                        );
                    } else {
                        tvPriceTip.setText(DisplayUtils.getStringFormatted(R.string.recommend_price_upgrade_tips, priceMonth2 + priceMonth));
                    }
                }
                // Checked separately rather than with else, so one SKU updates both goods when
                // both ids end with it.
                if (monthGoods.getGoogle_product_id().endsWith(details.getSku())) {
                    monthGoods.setLocal_price(details.getPrice());
                    String priceMonth = NumberUtils.divide(String.valueOf(details.getPriceAmountMicros()), String.valueOf(1000000));
                    monthGoods.setGp_price(priceMonth);
                    monthGoods.setPrice_currency_code(details.getPriceCurrencyCode());
                    String priceMonth2 = details.getPriceCurrencyCode() + " ";
                    tvYearPriceBefore.setText(new SimplifySpanBuild().append(priceMonth2).append(new SpecialTextUnit(priceMonth).setTextSize(size)).append(DisplayUtils.getStringById(R.string.mo)).build());
                }
            }
        }

    }

    /**
     * Returns null for null goods instead of throwing.
     */
    @Nullable
    public static String getProductId(@Nullable GoodsInfo goods) {
        return goods == null ? null : goods.getGoogle_product_id();
    }

    public GoodsInfo getYearGoods() {
        return yearGoods;
    }

    public GoodsInfo getFirstGoods() {
        return firstGoods;
    }

    public GoodsInfo getMonthGoods() {
        return monthGoods;
    }

}
