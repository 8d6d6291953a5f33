package com.melnovio.common.connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorRegionListV2Activity;
import com.calvofen.colorvpn.activity.SettingActivity;
import com.melnovio.common.activity.ProtocolActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.component.NotifyReceiver;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.melnovio.common.connect.vpn.ProxyRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

import server.StandInServer;

/**
 * The user's steps on the main screen for the connect tests, from a fresh install with the
 * stand-in server running: open the app, press the big connect button, answer the system's VPN
 * consent dialog, and wait for what the screen and the server show.
 */
final class Scenario {
    final AppLauncher launcher = new AppLauncher();
    ColorMainActivity main;

    static Scenario freshInstall() throws Exception {
        AppLauncher.freshInstall();
        Scenario s = new Scenario();
        AppSettings.getInstance().saveGuideShown();
        return s;
    }

    ColorMainActivity openApp() {
        Activity top = launcher.launch();
        main = (ColorMainActivity) top;
        return main;
    }

    /** The user presses a button of the result screen on top; the system hands its result to the main screen. */
    void pressOnResultScreen(int button) {
        Activity screen = launcher.top();
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (request != null && !screen.getClass().getName().equals(request.intent.getComponent().getClassName()));
        if (request == null) throw new AssertionError(screen + " was not opened for a result");
        screen.findViewById(button).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle(300);
    }

    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            launcher.settle(100);
            ShadowServiceHost.pump();
        }
    }

    /** The big round button (see AppLauncher.pressConnect). */
    void pressConnect() {
        ShadowChoreographer.setPaused(true);
        // a user's press comes after the screen has settled (buttons take one press a frame)
        settle(500);
        AppLauncher.pressConnect(main);
    }

    String statusText() {
        return ((TextView) main.findViewById(R.id.tv_connect_status)).getText().toString();
    }

    boolean showsConnected() {
        return ProxyRegistry.isEnabled() && main.getString(R.string.connected).contentEquals(statusText());
    }

    boolean showsDisconnected() {
        return !ProxyRegistry.isEnabled() && main.getString(R.string.not_connected).contentEquals(statusText());
    }

    /** The stand-in server saw a request whose path ends so. */
    static boolean serverSaw(String pathEnd) {
        List<String> record = StandInServer.record();
        for (String r : record) {
            if (r.endsWith(pathEnd) || r.contains(pathEnd + "/")) return true;
        }
        return false;
    }

    static long serverCount(String pathPart) {
        return StandInServer.record().stream().filter(r -> r.contains(pathPart)).count();
    }

    void connect() {
        pressConnect();
        launcher.answerVpnConsent(main, true);
        waitForConnected();
    }

    void waitForConnected() {
        AppLauncher.waitFor(launcher, this::showsConnected, 60000);
    }

    /** Taps the row that shows this text on the top screen, once it shows. */
    void click(String text) {
        AppLauncher.waitFor(launcher, () -> AppLauncher.row(launcher.top().getWindow().getDecorView(), text) != null, 20000);
        AppLauncher.row(launcher.top().getWindow().getDecorView(), text).performClick();
    }

    /** Opens the region list from the main screen; it redraws when its fetch of the regions returns. */
    void openRegionList() {
        long fetches = serverCount("/line/category_country_region_v2");
        main.findViewById(R.id.location_list).performClick();
        AppLauncher.waitForActivity(launcher, ColorRegionListV2Activity.class, 30000);
        AppLauncher.waitFor(launcher, () -> serverCount("/line/category_country_region_v2") > fetches, 20000);
        settle(1000);
    }

    /** Once the list has closed, the system hands its result (a region was chosen) to the main screen. */
    void returnChosenRegion() {
        AppLauncher.waitFor(launcher, () -> launcher.top() == main, 20000);
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult request;
        do {
            request = shadow.getNextStartedActivityForResult();
        } while (request.requestCode != 2);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    /** The user goes back to the main screen (the result screens finish on back). */
    void backToMain() {
        while (launcher.top() != main) {
            launcher.top().finish();
            settle(300);
        }
    }

    /**
     * Picks a protocol in Settings (its button's id) once the start has signed the device in, as the
     * mode is saved per account.
     */
    void chooseProtocol(int protocolButton) {
        launcher.waitForSignIn(30000);
        main.findViewById(R.id.setting).performClick();
        AppLauncher.waitForActivity(launcher, SettingActivity.class, 30000);
        launcher.top().findViewById(R.id.ll_protocol).performClick();
        AppLauncher.waitForActivity(launcher, ProtocolActivity.class, 30000);
        launcher.top().findViewById(protocolButton).performClick();
        AppLauncher.waitFor(launcher, () -> !(launcher.top() instanceof ProtocolActivity), 10000);
        backToMain();
    }

    /** Presses a button of the status notification: its PendingIntent, as the system sends it. */
    void pressNotificationButton(String action) throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent button = PendingIntent.getBroadcast(app, "disconnect".equals(action) ? 0 : 1,
                new Intent(app, NotifyReceiver.class).setAction(action), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (button == null) throw new AssertionError("the notification has no " + action + " button");
        button.send();
    }
}
