package com.melnovio.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.StandInStore;
import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorPayStatusActivity;
import com.calvofen.colorvpn.activity.UpgradeVipActivity;
import com.melnovio.common.ad.AdTestCase;
import com.melnovio.common.ad.AdTests;
import com.tordevio.core.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.SessionManager;
import server.Accounts;
import server.Ads;

/**
 * The upgrade screen lists the goods with the store's prices; buying through the billing stand-in
 * is cancelled unless a test approves it; an approved purchase is checked by /charges/play and
 * makes the user VIP; restore reports what the store holds.
 */
@RunWith(AppTestRunner.class)
public class PurchaseTest extends AdTestCase {

    private static UpgradeVipActivity openUpgrade(AppLauncher launcher) throws Exception {
        ColorMainActivity main = AdTests.waitForActivity(launcher, ColorMainActivity.class, 15000);
        AdTests.waitFor(launcher, () -> SessionManager.getInstance().isLoggedIn(), 10000);
        UpgradeVipActivity.start(main, 7);
        UpgradeVipActivity upgrade = AdTests.waitForActivity(launcher, UpgradeVipActivity.class, 10000);
        TextView month = upgrade.findViewById(R.id.tv_month_name);
        AdTests.waitFor(launcher, () -> "1 month".equals(month.getText().toString()), 10000);
        return upgrade;
    }

    private static void restore(UpgradeVipActivity upgrade) throws Exception {
        java.lang.reflect.Field f = com.melnovio.common.widget.TikActionBar.class.getDeclaredField("rightTitle");
        f.setAccessible(true);
        ((TextView) f.get(upgrade.findViewById(R.id.tik_action_bar))).performClick();
    }

    private static boolean payEvent(String code) {
        return Ads.reports().stream().anyMatch(r -> "pay".equals(r.kv.get("event")) && code.equals(r.kv.get("code")));
    }

    @Test
    public void upgradeScreenShowsGoodsWithStorePrices() throws Exception {
        StandInStore.addTestProduct("vip_year", 59990000L, "USD");
        StandInStore.addTestProduct("vip_month", 9990000L, "USD");
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        TextView monthPrice = upgrade.findViewById(R.id.tv_month_price);
        AdTests.waitFor(launcher, () -> monthPrice.getText().toString().contains("USD"), 10000);
        assertTrue(monthPrice.getText().toString().contains("9.99"));
    }

    @Test
    public void purchaseIsCancelledByDefault() throws Exception {
        StandInStore.addTestProduct("vip_year", 59990000L, "USD");
        StandInStore.addTestProduct("vip_month", 9990000L, "USD");
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        upgrade.findViewById(R.id.btn_subscribe).performClick();
        AdTests.waitFor(launcher, () -> upgrade.getString(com.melnovio.common.R.string.purchase_fail)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The cancel is reported with code 34, after the buy (30).
        AdTests.waitFor(launcher, () -> payEvent("30") && payEvent("34"), 10000);
        assertFalse(SessionManager.getInstance().getUserInfoOrEmpty().subscribed);
    }

    @Test
    public void approvedPurchaseIsCheckedAndMakesVip() throws Exception {
        StandInStore.addTestProduct("vip_year", 59990000L, "USD");
        StandInStore.addTestProduct("vip_month", 9990000L, "USD");
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        StandInStore.approveNextPurchase();
        upgrade.findViewById(R.id.btn_subscribe).performClick();
        ColorPayStatusActivity status = AdTests.waitForActivity(launcher, ColorPayStatusActivity.class, 10000);
        TextView title = status.findViewById(R.id.tv_pay_title);
        AdTests.waitFor(launcher, () -> status.getString(R.string.congratulations).equals(title.getText().toString()), 15000);
        AdTests.waitFor(launcher, () -> SessionManager.getInstance().getUserInfoOrEmpty().subscribed, 15000);
        String user = SessionManager.getInstance().getUserInfoOrEmpty().nick;
        assertTrue(Accounts.find(user).isVip());
        assertFalse(PayManager.getInstance().hasPayCache());
    }

    @Test
    public void restoreWithNothingOwned() throws Exception {
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        launcher.settle(1000);
        restore(upgrade);
        AdTests.waitFor(launcher, () -> upgrade.getString(com.melnovio.common.R.string.nothing_restore)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void expiredSubscriptionIsNotRestored() throws Exception {
        AppLauncher launcher = AdTests.launch();
        StandInStore.addTestOwnedPurchase(RuntimeEnvironment.getApplication().getPackageName(), "vip_year", null,
                System.currentTimeMillis() - 400L * 86400000L);
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        launcher.settle(1000);
        restore(upgrade);
        AdTests.waitFor(launcher, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("expired"), 10000);
        assertFalse(SessionManager.getInstance().getUserInfoOrEmpty().subscribed);
    }

    @Test
    public void purchaseOwnedByAnotherAccountIsNotBoughtAgain() throws Exception {
        StandInStore.addTestProduct("vip_year", 59990000L, "USD");
        StandInStore.addTestProduct("vip_month", 9990000L, "USD");
        AppLauncher launcher = AdTests.launch();
        // On this device the store's subscription was verified for another account.
        StandInStore.addTestOwnedPurchase(RuntimeEnvironment.getApplication().getPackageName(), "vip_year", "424242",
                System.currentTimeMillis());
        PrefsUtils.putGlobalValue("key_sub_user_id", 424242);
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        launcher.settle(1000);
        upgrade.findViewById(R.id.btn_subscribe).performClick();
        launcher.settle(1000);
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(launcher.top() instanceof ColorPayStatusActivity);
    }

    @Test
    public void logoutClearsPayCache() throws Exception {
        AdTests.launch();
        PayManager.getInstance().addPayCache(new PurchaseInfo("{}", "sig"));
        assertTrue(PayManager.getInstance().hasPayCache());
        SessionManager.getInstance().clearUserInfo();
        assertFalse(PayManager.getInstance().hasPayCache());
        assertEquals("", PrefsUtils.getGlobalValue("key_pay_cache", "x"));
    }

    @Test
    public void webPaymentOpensTheServersLink() throws Exception {
        AppLauncher launcher = AdTests.launch();
        Activity main = AdTests.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // A browser is installed.
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        PayManager.getInstance().loadPaymentInfo(main, 7);
        AdTests.waitFor(null, () -> {
            Intent next = Shadows.shadowOf(main).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }, 10000);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertTrue(next.getData().toString().endsWith("/pay"));
    }
}
