package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.dialog.CommonAlertDialog;
import com.tordevio.core.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.SessionManager;

/**
 * What the server tells the app: notifications (shown, marked read, log upload on request), the
 * update check (a forced update can't be dismissed, an optional one can), the routing rules, and
 * the local time-remaining notification channel.
 */
@RunWith(AppTestRunner.class)
public class ServerNoticesTest extends UiTest {

    private Dialog showingDialog(Class<?> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void userMessageIsShownAndMarkedRead() {
        int id = server.Notices.post("user_message", "Maintenance", "Lines restart at 02:00");
        launchSignedInToMain();
        settleUntil(5000, () -> showingDialog(CommonAlertDialog.class) != null);
        Dialog message = showingDialog(CommonAlertDialog.class);
        assertNotNull("the notification is shown", message);
        assertEquals("Maintenance", ((TextView) message.findViewById(R.id.common_alert_dialog_title_text)).getText().toString());
        click(message.findViewById(R.id.common_alert_dialog_single_text));
        assertFalse(message.isShowing());
        int account = SessionManager.getInstance().getUserId();
        settleUntil(5000, () -> server.Notices.isRead(account, id));
        assertTrue(server.Notices.isRead(account, id));
    }

    @Test
    public void uploadLogRequestSendsTheLogs() {
        int before = server.Ads.logFiles().size();
        int id = server.Notices.post("upload_log", "", "");
        launchSignedInToMain();
        int account = SessionManager.getInstance().getUserId();
        settleUntil(10000, () -> server.Notices.isRead(account, id));
        assertTrue(server.Ads.logFiles().size() > before);
        assertTrue(server.Notices.isRead(account, id));
    }

    private Activity about;

    private MaterialDialog checkUpdateFromAbout(int newer, boolean force) {
        int current = DeviceInfo.getVersionCode(org.robolectric.RuntimeEnvironment.getApplication());
        server.Notices.publishUpdate(current + newer, force, "Faster lines");
        if (about == null) {
            about = click(click(launchToMain(), R.id.setting), R.id.ll_about);
        }
        click(about, R.id.rl_update);
        settleUntil(5000, () -> showingDialog(MaterialDialog.class) != null);
        return (MaterialDialog) showingDialog(MaterialDialog.class);
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        installBrowser();
        MaterialDialog update = checkUpdateFromAbout(1, true);
        assertNotNull(update);
        assertEquals("Faster lines", update.getContentView().getText().toString());
        assertEquals(View.GONE, update.getActionButton(DialogAction.NEGATIVE).getVisibility());
        update.onBackPressed();
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        launcher.settle(300);
        assertTrue(update.isShowing());
        Intent store = clickForIntent(update.getActionButton(DialogAction.POSITIVE));
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    @Test
    public void optionalUpdateCanBeDismissed() {
        MaterialDialog update = checkUpdateFromAbout(1, false);
        assertNotNull(update);
        click(update.getActionButton(DialogAction.NEGATIVE));
        assertFalse(update.isShowing());

        MaterialDialog again = checkUpdateFromAbout(1, false);
        again.onBackPressed();
        launcher.settle(300);
        assertFalse(again.isShowing());
    }

    @Test
    public void noNewerReleaseSaysSo() {
        MaterialDialog none = checkUpdateFromAbout(0, true);
        assertEquals(null, none);
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.newest_version),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rulesKeepTheirAppsOffTheVpn() {
        installApp("com.android.vending", "Play Store");
        installApp("com.example.mail", "Mail");
        AppSettings.getInstance().setProxyAppEnable(true);
        Activity proxy = click(click(launchToMain(), R.id.setting), R.id.ll_app_proxy);
        RecyclerView list = proxy.findViewById(R.id.recyclerview);
        settleUntil(5000, () -> AppSettings.getInstance().getProxyAppList().contains("com.android.vending"));
        assertTrue("the rule's app bypasses the VPN", AppSettings.getInstance().getProxyAppList().contains("com.android.vending"));
        settleUntil(3000, () -> list.getAdapter().getItemCount() == 1);
        assertEquals("the rule's app is not offered", 1, list.getAdapter().getItemCount());
    }

    @Test
    public void mainScreenSetsUpTheTimeRemainingNotification() {
        ColorMainActivity main = launchToMain();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("1010"));
        // nothing in the tree posts the time-remaining notification itself (showNotification has no caller)
        for (android.service.notification.StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            assertTrue(n.getId() != 1010);
        }
    }
}
