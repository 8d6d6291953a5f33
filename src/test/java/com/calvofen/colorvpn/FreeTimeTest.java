package com.calvofen.colorvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.calvofen.colorvpn.activity.ConnectSucceedActivity;
import com.calvofen.colorvpn.activity.DisconnectActivity;
import com.github.kr328.clash.service.ClashRuntime;
import com.melnovio.common.connect.host.ShadowProcessKill;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import server.Connect;
import server.StandInServer;

/**
 * The free-time clock (VpnTimer, installed by the app-level VpnManager at start): a free user's
 * connect gets 30 minutes, shown on the main screen's banner; when they run out the VPN stops and
 * the session ends as a user's disconnect ends it: on the server, with the report and the
 * disconnect screen.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowProcessKill.class) // the ss service's own process ends when the app kills it, as on a phone
public class FreeTimeTest {
    private final AppLauncher launcher = new AppLauncher();

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
    }

    @After
    public void closeScreens() {
        launcher.closeScreens();
    }

    @Test
    public void freeTimeRunsOutAndTheVpnStops() {
        // the first run's guide, closed with its next button
        Activity guide = launcher.launch();
        while (launcher.top() == guide) {
            guide.findViewById(R.id.iv_next).performClick();
            launcher.settle(500);
        }
        ColorMainActivity main = (ColorMainActivity) launcher.top();
        launcher.waitForSignIn(30000);
        // the region list: Germany, whose one region is Frankfurt; the list's result starts the connect
        main.findViewById(R.id.location_list).performClick();
        AppLauncher.waitForActivity(launcher, ColorRegionListV2Activity.class, 30000);
        AppLauncher.waitFor(launcher, () -> AppLauncher.row(launcher.top().getWindow().getDecorView(), "Germany") != null, 20000);
        AppLauncher.row(launcher.top().getWindow().getDecorView(), "Germany").performClick();
        AppLauncher.waitFor(launcher, () -> launcher.top() == main, 20000);
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (request.requestCode != 2);
        // the big button's ripple, after which the result screen opens (frames drawn one a step, see AppLauncher.pressConnect)
        ShadowChoreographer.setPaused(true);
        launcher.drawFrames = true;
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        launcher.answerVpnConsent(main, true);
        AppLauncher.waitFor(launcher, () -> ProxyRegistry.isEnabled() && ClashRuntime.getCurrent() != null, 60000);
        // the user leaves the connected screen with the system's Back key
        Activity connected = AppLauncher.waitForActivity(launcher, ConnectSucceedActivity.class, 60000);
        connected.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        connected.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppLauncher.waitFor(launcher, () -> launcher.top() == main && main.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED, 10000);

        // the free time the clock counts down from 30 minutes (the main screen's banner shows it)
        AppLauncher.waitFor(launcher, () -> freeTimeLeft() > 0, 60000);
        long left = freeTimeLeft();
        assertTrue(left > TimeUnit.MINUTES.toMillis(25) && left <= TimeUnit.MINUTES.toMillis(30));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rw_root).getVisibility());

        for (int minute = 0; minute < 30; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            ShadowServiceHost.pump();
        }
        AppLauncher.waitFor(launcher, () -> !ProxyRegistry.isEnabled() && ClashRuntime.getCurrent() == null, 60000);
        assertNull(ShadowServiceHost.get(com.github.kr328.clash.service.TunService.class));
        AppLauncher.waitFor(launcher, () -> main.getString(R.string.not_connected).contentEquals(
                ((TextView) main.findViewById(R.id.tv_connect_status)).getText()), 60000);
        AppLauncher.waitFor(launcher, () -> Connect.openSessions().isEmpty() && StandInServer.record().stream().anyMatch(r -> r.contains("/line/disconnect/"))
                && StandInServer.record().stream().anyMatch(r -> r.endsWith("/log/connection-info")), 60000);
        AppLauncher.waitForActivity(launcher, DisconnectActivity.class, 60000);
        // a disconnect, not a new connect, and it stays so
        long later = System.currentTimeMillis() + 5000;
        AppLauncher.waitFor(launcher, () -> System.currentTimeMillis() > later, 10000);
        assertTrue(Connect.openSessions().isEmpty() && ClashRuntime.getCurrent() == null);
        assertEquals(1, StandInServer.record().stream().filter(r -> r.contains("/line/connectmultiple")).count());
    }

    private static long freeTimeLeft() {
        Long left = VpnManager.getInstance().observeSuccesses().getValue();
        return left == null ? 0 : left;
    }
}
