package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.AboutActivity;
import com.calvofen.colorvpn.activity.AppProxyActivity;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.calvofen.colorvpn.activity.KillSwitchActivity;
import com.calvofen.colorvpn.activity.RecordingActivity;
import com.calvofen.colorvpn.activity.SettingActivity;
import com.calvofen.colorvpn.activity.UpgradeVipActivity;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.line.LineManager;
import com.tordevio.core.activity.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

/** The main screen's drawer and the settings screen: each entry opens its screen and does its job. */
@RunWith(AppTestRunner.class)
public class SettingsTest extends UiTest {

    private Activity back(Activity screen) {
        screen.finish();
        return launcher.settle(300);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        ColorMainActivity main = launchToMain();
        assertEquals(SettingActivity.class, click(main, R.id.setting).getClass());
        back(launcher.top());
        assertEquals(ColorRegionListV2Activity.class, click(main, R.id.location_list).getClass());
        back(launcher.top());
        assertEquals(UpgradeVipActivity.class, click(main, R.id.iv_buy).getClass());
        back(launcher.top());
        click(main, R.id.iv_feedback);
        assertNotNull(dialogFragment(main, "feedback"));
    }

    @Test
    public void settingRowsOpenTheirScreens() {
        ColorMainActivity main = launchToMain();
        Activity settings = click(main, R.id.setting);
        int[] rows = {R.id.ll_about, R.id.ll_app_proxy, R.id.ll_kill_switch, R.id.ll_protocol, R.id.ll_recording, R.id.tv_premium};
        Class<?>[] screens = {AboutActivity.class, AppProxyActivity.class, KillSwitchActivity.class, ProtocolActivity.class,
                RecordingActivity.class, UpgradeVipActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i], click(settings, rows[i]).getClass());
            assertEquals(SettingActivity.class, back(launcher.top()).getClass());
        }
        click(settings, R.id.ll_feedback);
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
        Activity top = click(protocol, R.id.proto_ssw);
        assertTrue(protocol.isFinishing());
        assertTrue("settings close on a protocol change", settings.isFinishing());
        assertEquals(ColorMainActivity.class, top.getClass());
        assertEquals(ConnectInfo.Proto.ssw, LineManager.getInstance().getVpnMode());
        assertEquals("SSW", ConnectManager.getInstance().getProtocolName());
    }

    @Test
    public void killSwitchIsSavedAndShownAgain() {
        ColorMainActivity main = launchToMain();
        Activity killSwitch = click(click(main, R.id.setting), R.id.ll_kill_switch);
        assertFalse(killSwitch.findViewById(R.id.iv_select).isSelected());
        click(killSwitch, R.id.iv_select);
        assertTrue(AppSettings.getInstance().isKillSwitchOn());
        back(killSwitch);
        Activity again = click(launcher.top(), R.id.ll_kill_switch);
        assertTrue(again.findViewById(R.id.iv_select).isSelected());
        click(again, R.id.iv_select);
        assertFalse(AppSettings.getInstance().isKillSwitchOn());
    }

    @Test
    public void shareAndRateOpenTheirApps() {
        ColorMainActivity main = launchToMain();
        Activity settings = click(main, R.id.setting);
        installBrowser();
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
        assertTrue(ActivityStack.getInstance().containsActivity(SettingActivity.class));
    }
}
