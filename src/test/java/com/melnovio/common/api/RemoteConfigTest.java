package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.StandInServer;

/**
 * Remote config at the app's start: the eval config the Remote Config server holds when the app
 * starts is fetched and applied, so its backup end point (the stand-in's 127.0.0.2) is a host-race
 * candidate; with the API host down it wins, and the main screen, whose calls failed, signs in and
 * connects through it.
 */
@RunWith(AppTestRunner.class)
public class RemoteConfigTest {
    private final AppLauncher launcher = new AppLauncher();

    @BeforeClass
    public static void remoteConfigHoldsABackupEndPoint() {
        FirebaseRemoteConfig.setTestValue("tik_eval_network", "{\"enabled\":true,\"backupEndPoints\":[\"127.0.0.2\"]}");
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void backupEndPointFromRemoteConfigServesTheMainScreen() throws Exception {
        ColorMainActivity main = ApiTests.launchWithApiHostDown(launcher, "127.0.0.2:443", 60000);

        AppLauncher.waitFor(launcher, () -> "https://127.0.0.2".equals(BaseUrlManager.getBaseUrl()), 30000);
        assertEquals("https://127.0.0.2/api/2", BaseUrlManager.v2Url);
        ApiTests.connectGoesThrough(launcher, main);
    }
}
