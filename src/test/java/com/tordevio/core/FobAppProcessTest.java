package com.tordevio.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** /proc/<pid>/cmdline can't be read here, so the name the framework reports decides. */
@RunWith(AppTestRunner.class)
public class FobAppProcessTest {

    @Test
    public void processNamedAfterThePackageIsMain() {
        assertTrue(((FobApp) RuntimeEnvironment.getApplication()).isMainProcess());
    }

    @Test
    public void processWithASuffixIsSecondary() {
        FobApp app = (FobApp) RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(app.getPackageName() + ":vpn");
        assertFalse(app.isMainProcess());
    }
}
