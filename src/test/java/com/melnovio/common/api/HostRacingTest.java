package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.sun.net.httpserver.HttpsServer;
import com.tordevio.core.activity.ActivityStack;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import server.StandInServer;

/**
 * Host racing from the start, with the API host down: the start's failed calls make the app probe
 * its candidate hosts (here Remote Config's backup end points 127.0.0.3 and 127.0.0.2) with
 * /api/1/ip; the first that answers becomes the base URL and stays it, and the main screen, whose
 * sign-in failed, connects through it, also with DNS over HTTPS down; when all fail the base
 * URL is left as it was.
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first runs with DNS over HTTPS as a new process has it
public class HostRacingTest {
    /** Elapsed-time clock at the end of the last test: the app's host-test limits still hold that time. */
    private static long lastClock;
    private final AppLauncher launcher = new AppLauncher();
    private HttpsServer other;

    @BeforeClass
    public static void remoteConfigHoldsTwoBackupEndPoints() throws Exception {
        // JDK TLS set up before Robolectric installs Conscrypt (see AdTestCase), so 127.0.0.3 answers.
        javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        FirebaseRemoteConfig.setTestValue("tik_eval_network", "{\"enabled\":true,\"backupEndPoints\":[\"127.0.0.3\",\"127.0.0.2\"]}");
    }

    @After
    public void tearDown() {
        ActivityStack.getInstance().finishAll();
        launcher.settle(200);
        lastClock = SystemClock.elapsedRealtime();
        StandInServer.stop();
        if (other != null) other.stop(0);
        System.clearProperty("standin.httpPort");
        // the next test's app starts from the API host's name, as a new install would, not from this race's winner
        ReflectionHelpers.setStaticField(BaseUrlManager.class, "currentBaseUrl", null);
    }

    private ColorMainActivity launch(String standinPorts) throws Exception {
        return ApiTests.launchWithApiHostDown(launcher, standinPorts, Math.max(60000, lastClock + 15000));
    }

    @Test
    public void firstHostThatAnswersWinsIsKeptAndServesTheMainScreen() throws Exception {
        AtomicInteger slowHits = new AtomicInteger();
        other = ApiTests.ipHost("127.0.0.3", 443, slowHits, 1500);
        ColorMainActivity main = launch("127.0.0.2:443");

        AppLauncher.waitFor(launcher, () -> "https://127.0.0.2".equals(BaseUrlManager.getBaseUrl()), 30000);
        assertEquals("https://127.0.0.2/api/1", BaseUrlManager.v1Url);
        // The slower host answering later does not take over.
        AppLauncher.waitFor(launcher, () -> slowHits.get() > 0, 30000);
        Thread.sleep(2000);
        launcher.settle(500);
        assertEquals("https://127.0.0.2", BaseUrlManager.getBaseUrl());
        ApiTests.connectGoesThrough(launcher, main);
    }

    @Test
    public void allCandidatesFailKeepsTheBaseUrl() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        other = ApiTests.https("127.0.0.3", 443, exchange -> {
            hits.incrementAndGet();
            ApiTests.send(exchange, 503, "text/plain", "down".getBytes());
        });
        // nothing else answers: the stand-in serves only its DNS-over-HTTPS
        launch("");
        String before = BaseUrlManager.getBaseUrl();

        AppLauncher.waitFor(launcher, () -> hits.get() > 0, 30000);
        AppLauncher.waitFor(null, () -> !HttpsDnsResolver.INSTANCE.isDnsEnabled(), 20000);
        assertEquals(before, BaseUrlManager.getBaseUrl());
    }

    @Test
    public void afterDnsOverHttpsFailsTooTheRaceStarts() throws Exception {
        // the stand-in's plain HTTP, where doh_url points, on another port: that name resolves nowhere
        System.setProperty("standin.httpPort", "18081");
        ColorMainActivity main = launch("127.0.0.3:443");

        AppLauncher.waitFor(launcher, () -> "https://127.0.0.3".equals(BaseUrlManager.getBaseUrl()), 60000);
        ApiTests.connectGoesThrough(launcher, main);
    }
}
