package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.melnovio.common.app.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import account.SessionManager;
import server.Accounts;
import server.StandInServer;

/**
 * The device account from the app's start: the start registers the device (one account a device),
 * logs in and reads the user; a return to the app refreshes the user and a server that no longer
 * knows the token logs the user out; the main screen shows the caller's IP; the app data is loaded
 * once.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {
    private AppLauncher launcher = new AppLauncher();
    private ColorMainActivity main;

    @Before
    public void launch() throws Exception {
        AppLauncher.freshInstall();
        AppSettings.getInstance().saveGuideShown();
        StandInServer.clearRecord();
        main = (ColorMainActivity) launcher.launch();
    }

    @After
    public void closeScreens() {
        launcher.closeScreens();
    }

    private static int count(String request) {
        int n = 0;
        for (String r : StandInServer.record()) {
            if (r.equals(request)) n++;
        }
        return n;
    }

    /** The mark beside the main screen's location (ad, VIP or none). */
    private int regionMark() {
        android.widget.ImageView mark = main.findViewById(R.id.iv_region_type);
        return mark.getDrawable() == null ? 0 : org.robolectric.Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theStartMakesTheDeviceAccountAndAnotherInstallItsOwn() throws Exception {
        launcher.waitForSignIn(30000);

        List<String> record = StandInServer.record();
        int register = record.lastIndexOf("POST /api/1/app/user/register");
        int login = record.lastIndexOf("POST /api/1/login");
        int user = record.lastIndexOf("GET /api/1/user/misc-info");
        assertTrue(record.toString(), register >= 0 && register < login && login < user);
        // misc-info answered the account of the token the app sent
        Accounts.Account account = Accounts.find(SessionManager.getInstance().getLoginInfo().nick);
        assertEquals(account.id, SessionManager.getInstance().getUserId());
        assertTrue(SessionManager.getInstance().getUserInfoOrEmpty().expired);
        assertFalse(SessionManager.getInstance().isUserExpiredNow());
        // a free user: the main screen's smart location carries the ad mark
        assertEquals(R.mipmap.ic_ad_v2, regionMark());

        // Installed again (a new device id): an account of its own.
        int first = SessionManager.getInstance().getUserId();
        closeScreens();
        AppLauncher.freshInstall();
        AppSettings.getInstance().saveGuideShown();
        // (the new launcher is the one whose screens the test's end closes)
        launcher = new AppLauncher();
        launcher.launch();
        launcher.waitForSignIn(30000);
        assertNotEquals(first, SessionManager.getInstance().getUserId());
    }

    @Test
    public void returnRefreshesTheUserAndAnUnknownTokenLogsOut() throws Exception {
        launcher.waitForSignIn(30000);
        String nick = SessionManager.getInstance().getLoginInfo().nick;

        // Made VIP on the server: a return to the app brings it.
        Accounts.setVip(nick, System.currentTimeMillis() / 1000 + 3600);
        int before = count("GET /api/1/user/misc-info");
        launcher.leaveAndReturn();
        AppLauncher.waitFor(launcher, () -> SessionManager.getInstance().isUserExpiredNow() && regionMark() == 0, 30000);
        Accounts.setVip(nick, 0);
        assertTrue(count("GET /api/1/user/misc-info") > before);

        // The token ended on the server (a login elsewhere): the next refresh logs out.
        Accounts.revokeTokens(nick);
        launcher.leaveAndReturn();
        AppLauncher.waitFor(launcher, () -> !SessionManager.getInstance().isLoggedIn(), 30000);
        assertEquals(0, SessionManager.getInstance().getUserId());
    }

    @Test
    public void mainScreenShowsTheIpAndAppDataIsLoadedOnce() throws Exception {
        TextView ip = main.findViewById(R.id.tv_ip);
        AppLauncher.waitFor(launcher, () -> "IP: 127.0.0.1".contentEquals(ip.getText()), 30000);
        assertEquals("US", AppSettings.getInstance().getIpInfo().getCountry_code());

        launcher.waitForSignIn(30000);
        launcher.leaveAndReturn();
        AppLauncher.waitFor(launcher, () -> count("GET /api/1/app/static-data") >= 1, 30000);
        assertEquals(1, count("GET /api/1/app/static-data"));
        // its values are the ones the app goes by (the check URL after a connect)
        assertEquals("http://127.0.0.1:18080/generate_204", AppSettings.getInstance().getAppInfo().connect_check_url);
    }
}
