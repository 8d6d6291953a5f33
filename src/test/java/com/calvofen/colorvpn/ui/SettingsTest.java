/*
 * Opens the drawer and settings entries from the main screen and checks what each one does. back
 * finishes a screen and returns the new top after a 300 ms settle, so each check starts from a
 * known screen. Protocol and kill switch choices are read back from the app's managers. Share and
 * rate are checked through the intents they start, which are not run.
 */
package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.calvofen.colorvpn.activity.SettingActivity;
import com.calvofen.colorvpn.activity.UpgradeVipActivity;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.report.ReportManager;
import com.tordevio.core.activity.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import com.calvofen.colorvpn.AppTestRunner;

/** The main screen's drawer and the settings screen: each entry opens its screen and does its job. */
@RunWith(AppTestRunner.class)
public class SettingsTest extends UiTest {

    /**
     * finish is called directly instead of pressing back, and settle returns whichever activity
     * ends up on top.
     */
    private Activity back(Activity screen) {
        screen.finish();
        return launcher.settle(300);
    }

    /** The entries that no other test opens (about, app proxy, kill switch, protocol, records and feedback have theirs). */
    @Test
    public void drawerAndSettingEntriesOpenTheirScreens() {
        ColorMainActivity main = launchToMain();
        // Each opened screen is closed before the next entry is tapped, so the class check always
        // sees the screen just opened.
        assertEquals(ColorRegionListV2Activity.class, click(main, R.id.location_list).getClass());
        back(launcher.top());
        assertEquals(UpgradeVipActivity.class, click(main, R.id.iv_buy).getClass());
        back(launcher.top());
        Activity settings = click(main, R.id.setting);
        assertEquals(SettingActivity.class, settings.getClass());
        // the user taps the "Get Premium" row at its far end, away from the words
        View row = settings.findViewById(R.id.ll_premium);
        // Both events share one timestamp. x is 4 px inside the right edge (a 400 px row gives
        // 396), and y is the row's middle.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getWidth() - 4, row.getHeight() / 2f, 0));
        }
        assertEquals(UpgradeVipActivity.class, launcher.settle(1000).getClass());
        // Finishing the upgrade screen returns to settings, not to the main screen.
        assertEquals(SettingActivity.class, back(launcher.top()).getClass());
        click(settings, R.id.ll_feedback);
        // The feedback dialog is found by a tag that starts with "feedback".
        assertNotNull(dialogFragment((SettingActivity) settings, "feedback"));
        click(settings, R.id.iv_back);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void protocolChoiceIsSavedAndUsedByTheNextConnect() {
        ColorMainActivity main = launchToMain();
        Activity settings = click(main, R.id.setting);
        Activity protocol = click(settings, R.id.ll_protocol);
        assertEquals(ProtocolActivity.class, protocol.getClass());
        // Choosing SSW finishes both the protocol and settings screens, and the main screen ends
        // up on top.
        Activity top = click(protocol, R.id.proto_ssw);
        assertTrue(protocol.isFinishing());
        assertTrue("settings close on a protocol change", settings.isFinishing());
        assertEquals(ColorMainActivity.class, top.getClass());
        assertEquals(ConnectInfo.Proto.ssw, LineManager.getInstance().getVpnMode());
        assertEquals("SSW", ConnectManager.getInstance().getProtocolName());
    }

    @Test
    public void killSwitchIsSavedAndGoesIntoTheNextConnectLog() {
        ColorMainActivity main = launchToMain();
        Activity killSwitch = click(click(main, R.id.setting), R.id.ll_kill_switch);
        // After a fresh install the kill switch starts off.
        assertFalse(killSwitch.findViewById(R.id.iv_select).isSelected());
        click(killSwitch, R.id.iv_select);
        assertTrue(AppSettings.getInstance().isKillSwitchOn());
        back(killSwitch);
        // Reopening the entry shows the saved state, read back from settings rather than kept in
        // the closed screen.
        Activity again = click(launcher.top(), R.id.ll_kill_switch);
        assertTrue(again.findViewById(R.id.iv_select).isSelected());
        // The two backs close the kill switch screen and then settings, leaving the main screen
        // for the connect.
        back(back(again));
        // the connecting ripple never lets the looper idle; this reads the attempt's log, not frames
        ShadowChoreographer.setPaused(true);
        click(main, R.id.iv_conn);
        AppLauncher.waitFor(launcher, () -> "1".equals(ReportManager.getInstance().getAdTracker().get2("killSwitch")), 10000);
    }

    @Test
    public void shareAndRateOpenTheirApps() {
        ColorMainActivity main = launchToMain();
        Activity settings = click(main, R.id.setting);
        installBrowser();
        // Share goes through a chooser that wraps an ACTION_SEND, whose text carries the store
        // link with this app's package name.
        Intent share = clickForIntent(settings.findViewById(R.id.ll_share));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + main.getPackageName()));
        Intent rate = clickForIntent(settings.findViewById(R.id.ll_rate));
        // no store app on this device: the store's web page in the browser
        assertNotNull(rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("details?id=" + main.getPackageName()));
        // Settings stays on the stack because clickForIntent only collects the started intents and
        // never runs them.
        assertTrue(ActivityStack.getInstance().containsActivity(SettingActivity.class));
    }
}
