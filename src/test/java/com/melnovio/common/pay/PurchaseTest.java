/*
 * Drives the upgrade and purchase flows through the real screens, with StandInStore in place of
 * the billing service and the server package's Accounts and Ads holding the backend's state. Each
 * test launches through AdTests, waits for the main screen with the two products registered, then
 * taps buttons and polls with waitFor until a screen, toast, dialog or account state appears. The
 * After method sets the account free and drops the login; tests that change the channel field or
 * the stored subscriber reset the field or rebuild the singletons themselves.
 */
package com.melnovio.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.calvofen.colorvpn.AppLauncher.row;
import static com.calvofen.colorvpn.AppLauncher.text;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.StandInStore;
import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorPayStatusActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.calvofen.colorvpn.activity.UpgradeVipActivity;
import com.melnovio.common.ad.AdTestCase;
import com.melnovio.common.ad.AdTests;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import account.SessionManager;
import server.Accounts;
import server.Ads;

/**
 * The upgrade screen lists the goods with the store's prices; buying through the billing stand-in
 * is cancelled unless a test approves it; an approved purchase is checked by /charges/play and
 * makes the user VIP; restore reports what the store holds; the upgrade prompts lead to it; a web
 * payment channel opens the server's link; logout clears the pay cache.
 */
@RunWith(AppTestRunner.class)
public class PurchaseTest extends AdTestCase {

    /** The app started, the store selling the two subscriptions of /goods. */
    private static ColorMainActivity start(AppLauncher launcher) throws Exception {
        // Prices are in micros: 59990000 is 59.99 and 9990000 is 9.99, which the month price check
        // expects to see as USD 9.99.
        StandInStore.addTestProduct("vip_year", 59990000L, "USD");
        StandInStore.addTestProduct("vip_month", 9990000L, "USD");
        // The products are added before waiting, so they are in the store whenever the app queries
        // it during start-up.
        return AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
    }

    /** The user taps the main screen's upgrade button; returns the screen once it lists the goods. */
    private static UpgradeVipActivity openUpgrade(AppLauncher launcher) throws Exception {
        // Going through start means every test that opens the upgrade screen also has both
        // products in the store.
        start(launcher).findViewById(R.id.iv_buy).performClick();
        UpgradeVipActivity upgrade = AppLauncher.waitForActivity(launcher, UpgradeVipActivity.class, 10000);
        TextView month = upgrade.findViewById(R.id.tv_month_name);
        // The month name filling in is used as the sign that the goods list has loaded.
        AppLauncher.waitFor(launcher, () -> "1 month".contentEquals(month.getText()), 10000);
        return upgrade;
    }

    private static void waitForToast(AppLauncher launcher, String text) throws Exception {
        // getTextOfLatestToast gives null until a toast is shown, and text.equals(null) is false,
        // so polling simply continues.
        AppLauncher.waitFor(launcher, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static boolean payEvent(String code) {
        // Matches an ad report whose key-value map has event pay and the given code.
        return Ads.reports().stream().anyMatch(r -> "pay".equals(r.kv.get("event")) && code.equals(r.kv.get("code")));
    }

    private static boolean isVip() {
        // VIP here means the session's cached user info says subscribed; the approved purchase
        // test also checks the server account.
        return SessionManager.getInstance().getUserInfoOrEmpty().subscribed;
    }

    /** The device's account is free again and logged out (the server and the session outlive a test). */
    @After
    public void freeAgain() {
        // The nick may be null or unknown to the server when a test never signed in, so the server
        // account is only changed when it exists.
        String nick = SessionManager.getInstance().getUserInfoOrEmpty().nick;
        if (nick != null && Accounts.find(nick) != null) Accounts.setVip(nick, 0);
        SessionManager.getInstance().clearUserInfo();
    }

    @Test
    public void upgradeScreenShowsGoodsWithStorePrices() throws Exception {
        UpgradeVipActivity upgrade = openUpgrade(AdTests.launch());
        // The upgrade button must pass entrance 4; the -1 default would show that the extra was
        // missing.
        assertEquals(4, upgrade.getIntent().getIntExtra("entrance", -1));
        assertEquals("1 year", ((TextView) upgrade.findViewById(R.id.tv_year_name)).getText().toString());
        TextView monthPrice = upgrade.findViewById(R.id.tv_month_price);
        // The store's price is polled, and startsWith allows anything after the amount.
        AppLauncher.waitFor(null, () -> monthPrice.getText().toString().startsWith("USD 9.99"), 10000);
    }

    @Test
    public void purchaseIsCancelledByDefault() throws Exception {
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        upgrade.findViewById(R.id.btn_subscribe).performClick();
        // The failure toast's text comes from the common library's strings, not the app's R.
        waitForToast(launcher, upgrade.getString(com.melnovio.common.R.string.purchase_fail));
        // The cancel is reported with code 34, after the buy (30).
        AppLauncher.waitFor(launcher, () -> payEvent("30") && payEvent("34"), 10000);
        assertFalse(isVip());
    }

    @Test
    public void approvedPurchaseIsCheckedAndMakesVip() throws Exception {
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        // Approval is armed for the next purchase, so it must come before the tap.
        StandInStore.approveNextPurchase();
        upgrade.findViewById(R.id.btn_subscribe).performClick();
        ColorPayStatusActivity status = AppLauncher.waitForActivity(launcher, ColorPayStatusActivity.class, 10000);
        TextView title = status.findViewById(R.id.tv_pay_title);
        // The congratulations title is polled for up to 15 seconds, then the VIP flag for another
        // 15.
        AppLauncher.waitFor(launcher, () -> status.getString(R.string.congratulations).contentEquals(title.getText()), 15000);
        AppLauncher.waitFor(launcher, PurchaseTest::isVip, 15000);
        // The server account must be VIP as well, not only the app's cached flag.
        assertTrue(Accounts.find(SessionManager.getInstance().getUserInfoOrEmpty().nick).isVip());
        // A confirmed purchase must leave no pay cache behind.
        assertFalse(PayManager.getInstance().hasPayCache());
    }

    @Test
    public void restoreFindsTheOwnedSubscription() throws Exception {
        AppLauncher launcher = AdTests.launch();
        // A yearly subscription bought just now, with null in the argument that the other-account
        // test fills with that account's id.
        StandInStore.addTestOwnedPurchase(RuntimeEnvironment.getApplication().getPackageName(), "vip_year", null,
                System.currentTimeMillis());
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        // Waits for sign-in before tapping restore, so the restore runs against a logged-in
        // session.
        launcher.waitForSignIn(30000);
        upgrade.findViewById(R.id.right_title).performClick();
        waitForToast(launcher, upgrade.getString(com.melnovio.common.R.string.restore_success));
        AppLauncher.waitFor(launcher, PurchaseTest::isVip, 10000);
    }

    @Test
    public void restoreWithNothingOwned() throws Exception {
        AppLauncher launcher = AdTests.launch();
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        // Unlike the other restore tests, this one taps restore without waiting for sign-in.
        upgrade.findViewById(R.id.right_title).performClick();
        waitForToast(launcher, upgrade.getString(com.melnovio.common.R.string.nothing_restore));
    }

    @Test
    public void expiredSubscriptionIsNotRestored() throws Exception {
        AppLauncher launcher = AdTests.launch();
        StandInStore.addTestOwnedPurchase(RuntimeEnvironment.getApplication().getPackageName(), "vip_year", null,
                System.currentTimeMillis() - 400L * 86400000L);
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        launcher.waitForSignIn(30000);
        upgrade.findViewById(R.id.right_title).performClick();
        // String.valueOf turns a null toast text into "null", so contains never throws before a
        // toast appears.
        AppLauncher.waitFor(launcher, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("expired"), 10000);
        assertFalse(isVip());
    }

    @Test
    public void purchaseOwnedByAnotherAccountIsNotBoughtAgain() throws Exception {
        // On this device the store's subscription was verified for another account (read at the
        // process start: the pay singletons are made anew).
        PrefsUtils.putGlobalValue("key_sub_user_id", 424242);
        // Order matters: the id is written, the singletons dropped, then the app launched, so the
        // new pay singletons read it.
        AdTests.forgetSingletons();
        AppLauncher launcher = AdTests.launch();
        // The owned purchase carries the same id 424242 as the stored subscriber, which marks it
        // as that other account's.
        StandInStore.addTestOwnedPurchase(RuntimeEnvironment.getApplication().getPackageName(), "vip_year", "424242",
                System.currentTimeMillis());
        UpgradeVipActivity upgrade = openUpgrade(launcher);
        StandInStore.approveNextPurchase();
        upgrade.findViewById(R.id.btn_subscribe).performClick();
        String warning = upgrade.getString(com.melnovio.common.R.string.warning_text2);
        // getLatestDialog is null until a dialog is created, so it is checked before its state and
        // window are read.
        AppLauncher.waitFor(launcher, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), warning) != null, 10000);
        // The purchase flow was not started: the store's approval is left unused.
        launcher.settle(1000);
        // Had the approved purchase gone through, the pay status screen would be on top.
        assertFalse(launcher.top() instanceof ColorPayStatusActivity);
    }

    @Test
    public void webPaymentChannelOpensTheServersLink() throws Exception {
        // cachedChannel is a private static field, so it is written by reflection with a null
        // target.
        Field channel = DeviceInfo.class.getDeclaredField("cachedChannel");
        channel.setAccessible(true);
        // The finally sets the channel back to empty even when an assertion fails, so later tests
        // do not run as the official channel.
        try {
            AppLauncher launcher = AdTests.launch();
            UpgradeVipActivity upgrade = openUpgrade(launcher);
            // A build for a channel other than Google Play, with a browser installed.
            channel.set(null, "official");
            // Registers an activity with an https VIEW filter, so the package manager can resolve
            // the payment link.
            android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            Shadows.shadowOf(upgrade.getPackageManager()).addActivityIfNotPresent(browser);
            Shadows.shadowOf(upgrade.getPackageManager()).addIntentFilterForActivity(browser, filter);
            upgrade.findViewById(R.id.btn_subscribe).performClick();
            // peek leaves the intent queued; getNextStartedActivity then takes it.
            AppLauncher.waitFor(null, () -> Shadows.shadowOf(upgrade).peekNextStartedActivity() != null, 10000);
            Intent next = Shadows.shadowOf(upgrade).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            // Only the end of the link is checked, so the test holds whatever host the server
            // returns.
            assertTrue(next.getData().toString().endsWith("/pay"));
        } finally {
            channel.set(null, "");
        }
    }

    @Test
    public void paidRegionTappedByFreeUserOpensUpgrade() throws Exception {
        AppLauncher launcher = AdTests.launch();
        start(launcher).findViewById(R.id.location_list).performClick();
        Activity list = AppLauncher.waitForActivity(launcher, ColorRegionListV2Activity.class, 10000);
        AppLauncher.waitFor(launcher, () -> text(list.getWindow().getDecorView(), "Japan") != null, 15000);
        row(list.getWindow().getDecorView(), "Japan").performClick();
        UpgradeVipActivity upgrade = AppLauncher.waitForActivity(launcher, UpgradeVipActivity.class, 10000);
        // A free user tapping a locked country reaches upgrade with entrance 5, unlike the main
        // button's 4.
        assertEquals(5, upgrade.getIntent().getIntExtra("entrance", -1));
    }

    @Test
    public void logoutClearsPayCache() throws Exception {
        AppLauncher launcher = AdTests.launch();
        start(launcher);
        launcher.waitForSignIn(30000);
        // A purchase the server has not confirmed yet.
        PayManager.getInstance().addPayCache(new PurchaseInfo("{}", "sig"));
        // The token ended on the server (a login elsewhere): the refresh on the return logs out.
        Accounts.revokeTokens(SessionManager.getInstance().getLoginInfo().nick);
        launcher.leaveAndReturn();
        // All three must hold together: logged out, no cache in memory, and key_pay_cache stored
        // as empty; the x default keeps an absent key from passing.
        AppLauncher.waitFor(launcher, () -> !SessionManager.getInstance().isLoggedIn()
                && !PayManager.getInstance().hasPayCache() && "".equals(PrefsUtils.getGlobalValue("key_pay_cache", "x")), 10000);
    }
}
