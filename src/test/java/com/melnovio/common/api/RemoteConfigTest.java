package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.calvofen.colorvpn.AppLauncher;
import android.os.Looper;

import com.calvofen.colorvpn.AppTestRunner;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Remote config at the app's start: the eval config the Remote Config server holds when the app
 * starts is fetched and applied, so its backup endpoint is a host-race candidate and, being the
 * only one that answers, becomes the API base URL after an API call fails.
 */
@RunWith(AppTestRunner.class)
public class RemoteConfigTest {
    private static final AtomicInteger probes = new AtomicInteger();
    private static HttpsServer backup;

    @BeforeClass
    public static void remoteConfigHoldsABackupEndPoint() throws Exception {
        // JDK TLS set up before Robolectric installs Conscrypt (see AdTestCase), so the server answers.
        javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        backup = ApiTests.ipHost(probes, 0);
        FirebaseRemoteConfig.setTestValue("tik_eval_network", "{\"enabled\":true,\"backupEndPoints\":[\"127.0.0.1:"
                + backup.getAddress().getPort() + "\"]}");
    }

    @AfterClass
    public static void stopBackup() {
        backup.stop(0);
    }

    @Test
    public void backupEndPointFromRemoteConfigWinsTheHostRace() throws Exception {
        // No API host answers; the app's 10 s limit on host tests has passed.
        ApiTests.stopApiServers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppLauncher.waitFor(null, () -> !HttpsDnsResolver.INSTANCE.isDnsEnabled(), 30000);

        HttpClientHolder.getInstance(RuntimeEnvironment.getApplication())
                .reportError(new ConnectException("Failed to connect to the API host"));

        String expected = "https://127.0.0.1:" + backup.getAddress().getPort();
        AppLauncher.waitFor(null, () -> expected.equals(BaseUrlManager.getBaseUrl()), 20000);
        assertEquals(1, probes.get());
    }
}
