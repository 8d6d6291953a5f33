package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.RegionList;
import com.sun.net.httpserver.HttpsServer;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import account.SessionManager;
import server.StandInServer;

/**
 * Host racing from the main screen: a user with a chosen region starts the app again (no region
 * list yet) while the API host is down; tapping connect fetches the regions, that call fails with a
 * network error, and the app probes its candidate hosts with /api/1/ip: the one that answers becomes
 * the base URL (a raced host is not saved as KEY_LAST_BEST_URL: only markUrlSuccess, for product
 * URLs, saves it).
 */
@RunWith(AppTestRunner.class)
public class RegionFetchRaceTest {
    private final AppLauncher launcher = new AppLauncher();
    private HttpsServer other;

    @After
    public void tearDown() {
        ActivityStack.getInstance().finishAll();
        launcher.settle(200);
        if (other != null) other.stop(0);
    }

    @Test
    public void failedRegionFetchMakesTheAnsweringHostTheBase() throws Exception {
        StandInServer.start();
        PrefsUtils.clearAll(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().saveGuideShown();
        // an earlier run: logged in, Frankfurt chosen
        SessionManager.getInstance().loginOrRegister().blockingFirst();
        LineManager.getInstance().fetchLinesQuiet().blockingFirst();
        for (RegionList.Region r : LineManager.getInstance().getRegionList()) {
            if ("Frankfurt".equals(r.name)) LineManager.getInstance().setSelectedRegion(r);
        }
        ReflectionHelpers.setStaticField(LineManager.class, "instance", null);

        ColorMainActivity main = (ColorMainActivity) launcher.launch();
        ShadowChoreographer.setPaused(true);
        // the host tests keep 10 s between runs, counted from the start of the clock
        launcher.settle(15000);
        AppLauncher.waitFor(() -> !HttpsDnsResolver.INSTANCE.isDnsEnabled(), 30000);

        StandInServer.stop();
        AtomicInteger probes = new AtomicInteger();
        other = ApiTests.ipHost(probes, 0);
        String answering = "127.0.0.1:" + other.getAddress().getPort();
        HttpsDnsResolver.INSTANCE.addHosts(answering);

        AppLauncher.pressConnect(main);
        long end = System.currentTimeMillis() + 40000;
        while (!("https://" + answering).equals(BaseUrlManager.getBaseUrl()) && System.currentTimeMillis() < end) {
            launcher.settle(100);
            Thread.sleep(20);
        }
        assertEquals("https://" + answering, BaseUrlManager.getBaseUrl());
        assertTrue(probes.get() >= 1);
        assertEquals("https://" + answering + "/api/1", BaseUrlManager.v1Url);
    }
}
