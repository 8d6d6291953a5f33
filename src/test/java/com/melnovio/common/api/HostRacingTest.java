package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calvofen.colorvpn.AppLauncher;
import android.os.Looper;
import android.os.SystemClock;

import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host racing (UrlSpeedTester through the host service): an API call that fails with a network
 * error makes the app probe its candidate hosts with /api/1/ip; the first that answers becomes
 * the base URL and stays it; when all fail the base URL is left as it was.
 */
@RunWith(AppTestRunner.class)
public class HostRacingTest {
    /** Elapsed-time clock at the end of the last test: the app's host-test limits still hold that time. */
    private static long lastClock;
    private final List<HttpsServer> servers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The API host must not answer, so the failed call leads to the race.
        ApiTests.stopApiServers();
        // The app's 10 s limits on host tests count on the elapsed-time clock (which starts again
        // for each test while the app's limits keep their times).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(60000, lastClock + 15000)));
        HttpClientHolder.getInstance(RuntimeEnvironment.getApplication());
        AppLauncher.waitFor(null, () -> !HttpsDnsResolver.INSTANCE.isDnsEnabled(), 30000);
    }

    @After
    public void tearDown() {
        lastClock = SystemClock.elapsedRealtime();
        HttpsDnsResolver.INSTANCE.addHosts();
        for (HttpsServer s : servers) {
            s.stop(0);
        }
    }

    private String host(HttpsServer server) {
        servers.add(server);
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static String deadHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** An API host answering /api/1/ip after delayMs; hits counts the probes. */
    private String ipHost(long delayMs, AtomicInteger hits) throws Exception {
        return host(ApiTests.ipHost(hits, delayMs));
    }

    private static void apiCallFails() {
        HttpClientHolder.getInstance(RuntimeEnvironment.getApplication())
                .reportError(new ConnectException("Failed to connect to the API host"));
    }

    @Test
    public void firstHostThatAnswersWinsAndIsKept() throws Exception {
        AtomicInteger slowHits = new AtomicInteger();
        AtomicInteger fastHits = new AtomicInteger();
        String slow = ipHost(1500, slowHits);
        String fast = ipHost(0, fastHits);
        HttpsDnsResolver.INSTANCE.addHosts(slow, deadHost(), fast);

        apiCallFails();

        AppLauncher.waitFor(null, () -> ("https://" + fast).equals(BaseUrlManager.getBaseUrl()), 20000);
        assertEquals(1, fastHits.get());
        assertEquals("https://" + fast + "/api/1", BaseUrlManager.v1Url);
        // The slower host answering later does not take over.
        AppLauncher.waitFor(null, () -> !HttpsDnsResolver.INSTANCE.isDnsEnabled(), 10000);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://" + fast, BaseUrlManager.getBaseUrl());
    }

    @Test
    public void allCandidatesFailKeepsTheBaseUrl() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String[] failing = new String[2];
        for (int i = 0; i < failing.length; i++) {
            failing[i] = host(ApiTests.https(exchange -> {
                hits.incrementAndGet();
                ApiTests.send(exchange, 503, "text/plain", "down".getBytes());
            }));
        }
        HttpsDnsResolver.INSTANCE.addHosts(failing[0], failing[1], deadHost());
        String before = BaseUrlManager.getBaseUrl();

        // the app's own failed calls (the stand-in server is down) may have a race running that
        // started before these hosts were added; the failed call is reported again until one runs
        AppLauncher.waitFor(null, () -> {
            apiCallFails();
            return hits.get() >= 2;
        }, 20000);
        AppLauncher.waitFor(null, () -> !HttpsDnsResolver.INSTANCE.isDnsEnabled(), 20000);
        assertEquals(before, BaseUrlManager.getBaseUrl());
        assertTrue(hits.get() >= 2);
    }
}
