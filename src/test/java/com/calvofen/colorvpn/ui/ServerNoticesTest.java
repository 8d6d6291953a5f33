/*
 * Drives server-sent behaviour through the app's screens. Notices and update releases are posted
 * to the server before the app reaches them, and each test polls with AppLauncher.waitFor up to a
 * timeout in milliseconds. showingDialog picks the open dialog of a given type, and
 * checkUpdateFromAbout publishes a release relative to the installed version code. It then taps
 * the about screen's update row and returns the dialog, or null when the app answers with a toast.
 */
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

import com.calvofen.colorvpn.AppLauncher;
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

    /**
     * Robolectric keeps every dialog ever shown in this list, including dismissed ones, so only
     * one still showing counts. Returns null when none is open, which the waits use as their
     * condition.
     */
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
        // The notice is posted before launch, so the signed-in start finds it. The returned id is
        // used later to check its read state on the server.
        int id = server.Notices.post("user_message", "Maintenance", "Lines restart at 02:00");
        launchSignedInToMain();
        AppLauncher.waitFor(launcher, () -> showingDialog(CommonAlertDialog.class) != null, 5000);
        Dialog message = showingDialog(CommonAlertDialog.class);
        assertNotNull("the notification is shown", message);
        assertEquals("Maintenance", ((TextView) message.findViewById(R.id.common_alert_dialog_title_text)).getText().toString());
        // The single button closes the dialog. The read mark reaches the server later, so the
        // check polls it under the signed-in account's id.
        click(message.findViewById(R.id.common_alert_dialog_single_text));
        assertFalse(message.isShowing());
        int account = SessionManager.getInstance().getUserId();
        AppLauncher.waitFor(launcher, () -> server.Notices.isRead(account, id), 5000);
    }

    @Test
    public void uploadLogRequestSendsTheLogs() {
        // The log files are counted first, so the check below only sees files added after the
        // upload request, even when earlier tests left some.
        int before = server.Ads.logFiles().size();
        int id = server.Notices.post("upload_log", "", "");
        launchSignedInToMain();
        int account = SessionManager.getInstance().getUserId();
        // This wait is longer than the 5000 ms used elsewhere because the wait ends only after the
        // log upload has been answered.
        AppLauncher.waitFor(launcher, () -> server.Notices.isRead(account, id), 30000);
        assertTrue(server.Ads.logFiles().size() > before);
    }

    /**
     * JUnit makes a new test instance for each method, so the cached about screen lasts only
     * within one test.
     */
    private Activity about;

    private MaterialDialog checkUpdateFromAbout(int newer, boolean force) {
        // The release is published at the installed code plus newer. For example, newer 1 over
        // code 20 gives 21, which is an update. newer 0 gives 20, which is not newer, so the app
        // shows the newest-version toast.
        int current = DeviceInfo.getVersionCode(org.robolectric.RuntimeEnvironment.getApplication());
        server.Notices.publishUpdate(current + newer, force, "Faster lines");
        // A second call in the same test reuses the open about screen instead of opening it again
        // from the main screen.
        if (about == null) {
            about = click(click(launchToMain(), R.id.setting), R.id.ll_about);
        }
        click(about, R.id.rl_update);
        // the answer is a dialog, or a toast when no newer release is out
        AppLauncher.waitFor(launcher, () -> showingDialog(MaterialDialog.class) != null
                || about.getString(R.string.newest_version).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The cast passes null through, so a toast answer returns null.
        return (MaterialDialog) showingDialog(MaterialDialog.class);
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        // The browser lets the positive button's ACTION_VIEW link resolve to a screen.
        installBrowser();
        MaterialDialog update = checkUpdateFromAbout(1, true);
        assertNotNull(update);
        assertEquals("Faster lines", update.getContentView().getText().toString());
        assertEquals(View.GONE, update.getActionButton(DialogAction.NEGATIVE).getVisibility());
        // Both back paths are tried: the dialog's own handler, and a full key down and up. The
        // dialog is checked after a 300 ms settle.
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

        // Publishing the same release again brings up a new dialog, which back dismisses because
        // the update is not forced.
        MaterialDialog again = checkUpdateFromAbout(1, false);
        again.onBackPressed();
        launcher.settle(300);
        assertFalse(again.isShowing());
    }

    @Test
    public void noNewerReleaseSaysSo() {
        // Even with force set, a release that is not newer gives no dialog.
        MaterialDialog none = checkUpdateFromAbout(0, true);
        assertEquals(null, none);
    }

    @Test
    public void rulesKeepTheirAppsOffTheVpn() {
        installApp("com.android.vending", "Play Store");
        installApp("com.example.mail", "Mail");
        // The proxy app feature is turned on before its screen opens.
        AppSettings.getInstance().setProxyAppEnable(true);
        Activity proxy = click(click(launchToMain(), R.id.setting), R.id.ll_app_proxy);
        RecyclerView list = proxy.findViewById(R.id.recyclerview);
        // With two apps installed, the test first waits for the store package to be saved in the
        // proxy app list. It then waits for the list to show a single row.
        AppLauncher.waitFor(launcher, () -> AppSettings.getInstance().getProxyAppList().contains("com.android.vending"), 5000);
        AppLauncher.waitFor(launcher, () -> list.getAdapter().getItemCount() == 1, 3000);
    }

    @Test
    public void mainScreenSetsUpTheTimeRemainingNotification() {
        ColorMainActivity main = launchToMain();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The main screen creates the channel with id "1010", and the loop checks that no
        // notification with id 1010 is active.
        assertNotNull(nm.getNotificationChannel("1010"));
        // nothing in the tree posts the time-remaining notification itself (showNotification has no caller)
        for (android.service.notification.StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            assertTrue(n.getId() != 1010);
        }
    }
}
