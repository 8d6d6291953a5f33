package com.melnovio.common.connect;

import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.connect.host.ShadowProcessKill;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * A connect test: a fresh install with the app open on its main screen. One test a class, as the
 * app's singletons outlive a test within one JVM. The ss service's own process ends when the app kills
 * it, as on a phone.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowProcessKill.class)
public abstract class ScenarioTest {
    protected Scenario app;

    @Before
    public void open() throws Exception {
        app = Scenario.freshInstall();
        app.openApp();
    }

    @After
    public void close() {
        app.launcher.closeScreens();
    }
}
