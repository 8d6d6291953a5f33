package com.calvofen.colorvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.DisconnectActivity;
import com.github.kr328.clash.service.ClashRuntime;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.Connect;
import server.StandInServer;

/**
 * The free-time clock (VpnTimer, installed by the app-level VpnManager at start): a free user's
 * connect gets 30 minutes, shown on the main screen's banner; when they run out the VPN stops and
 * the session ends as a user's disconnect ends it: on the server, with the report and the
 * disconnect screen.
 */
@RunWith(AppTestRunner.class)
public class FreeTimeTest {
    private final AppLauncher launcher = new AppLauncher();

    @Before
    public void freshInstall() throws Exception {
        StandInServer.start();
        PrefsUtils.clearAll(RuntimeEnvironment.getApplication());
        ShadowVpnService.reset();
        AppSettings.getInstance().saveGuideShown();
    }

    @After
    public void closeScreens() {
        ActivityStack.getInstance().finishAll();
    }

    @Test
    public void freeTimeRunsOutAndTheVpnStops() {
        ColorMainActivity main = (ColorMainActivity) launcher.launch();
        AppLauncher.pressConnect(main);
        ShadowActivity shadow = shadowOf(main);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null
                && shadow.peekNextStartedActivityForResult().requestCode == 10);
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> ProxyRegistry.isEnabled() && ClashRuntime.getCurrent() != null);

        // the free time the clock counts down from 30 minutes (the main screen's banner shows it)
        waitFor(() -> freeTimeLeft() > 0);
        long left = freeTimeLeft();
        assertTrue(left > TimeUnit.MINUTES.toMillis(25) && left <= TimeUnit.MINUTES.toMillis(30));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rw_root).getVisibility());

        drawFrames = true; // the big button's ripple, after which the result screen opens
        for (int minute = 0; minute < 30; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            ShadowServiceHost.pump();
        }
        waitFor(() -> !ProxyRegistry.isEnabled() && ClashRuntime.getCurrent() == null);
        assertNull(ShadowServiceHost.get(com.github.kr328.clash.service.TunService.class));
        waitFor(() -> main.getString(R.string.not_connected).contentEquals(
                ((TextView) main.findViewById(R.id.tv_connect_status)).getText()));
        waitFor(() -> Connect.openSessions().isEmpty() && StandInServer.record().stream().anyMatch(r -> r.contains("/line/disconnect/"))
                && StandInServer.record().stream().anyMatch(r -> r.endsWith("/log/connection-info")));
        waitFor(() -> launcher.top() instanceof DisconnectActivity);
    }

    private static long freeTimeLeft() {
        Long left = VpnManager.getInstance().observeSuccesses().getValue();
        return left == null ? 0 : left;
    }

    private boolean drawFrames;

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            launcher.settle(100);
            ShadowServiceHost.pump();
            if (drawFrames) launcher.drawFrame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out; screen:\n" + AppLauncher.describe(launcher.top()), condition.getAsBoolean());
    }
}
