package com.melnovio.common.ad;

import org.junit.After;
import org.junit.BeforeClass;

import server.StandInServer;

/**
 * Base of the ad and purchase tests: the stand-in server answers from the app's first request; when
 * a test ends its screens are closed and the singletons the app made are dropped, so the next test's
 * app starts as a new process would (Robolectric keeps static state between the tests of a run, and
 * the next app is created before the test begins).
 */
public abstract class AdTestCase {
    /**
     * The server runs before the first app of the class is created, so its start requests reach it.
     * The JDK's TLS classes are set up first, while the JDK's own providers are the only ones: set
     * up later, with the Conscrypt provider Robolectric installs for each test, they fail
     * (ECFieldF2m) and the stand-in server's HTTPS answers nothing.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        StandInServer.start();
    }

    @After
    public void endProcess() throws Exception {
        AdTests.endProcess();
    }
}
