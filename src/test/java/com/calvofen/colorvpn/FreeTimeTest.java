package com.calvofen.colorvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ConnectSucceedActivity;
import com.calvofen.colorvpn.activity.DisconnectActivity;
import com.github.kr328.clash.service.ClashRuntime;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.host.ShadowProcessKill;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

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
        AppSettings.getInstance().saveGuideShown();
    }

    @After
    public void closeScreens() {
        launcher.closeScreens();
    }

    @Test
    public void freeTimeRunsOutAndTheVpnStops() {
        ColorMainActivity main = (ColorMainActivity) launcher.launch();
        // the user looks at the screen a moment: the start signs in and stops the idle engines
        launcher.waitForSignIn(30000);
        long looked = System.currentTimeMillis() + 1000;
        AppLauncher.waitFor(launcher, () -> System.currentTimeMillis() > looked, 5000);
        launcher.drawFrames = true; // the big button's ripple, after which the result screen opens
        AppLauncher.pressConnect(main);
        launcher.answerVpnConsent(main, true);
        AppLauncher.waitFor(launcher, () -> ProxyRegistry.isEnabled() && ClashRuntime.getCurrent() != null, 60000);
        // the user goes back from the connected screen to the main screen
        AppLauncher.waitForActivity(launcher, ConnectSucceedActivity.class, 60000).findViewById(R.id.back).performClick();
        AppLauncher.waitFor(launcher, () -> launcher.top() == main, 10000);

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
        // a disconnect, not a new connect
        assertEquals(1, StandInServer.record().stream().filter(r -> r.contains("/line/connectmultiple")).count());
    }

    private static long freeTimeLeft() {
        Long left = VpnManager.getInstance().observeSuccesses().getValue();
        return left == null ? 0 : left;
    }
}
