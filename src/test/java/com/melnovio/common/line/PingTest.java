package com.melnovio.common.line;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.calvofen.colorvpn.AppLauncher;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** PingManager on a host without /system/bin/ping: the ping fails and is recorded, nothing throws. */
@RunWith(AppTestRunner.class)
public class PingTest {

    @Before
    public void setUp() throws Exception {
        LineTests.settle();
    }

    @Test
    public void missingPingCommandIsAFailedPing() throws Exception {
        LineInfo line = new LineInfo(9201, "ping test");
        line.ipaddr = "127.0.0.1";
        line.pingSuccess = true;
        AtomicBoolean finished = new AtomicBoolean();

        PingManager.getInstance().startPingGroup("ping-test", Collections.singletonList(line), () -> finished.set(true));
        AppLauncher.waitFor(finished::get, 10000);

        assertFalse(line.pingSuccess);
        assertNotNull(LineManager.getInstance().getLineResult(9201));
        assertFalse(LineManager.getInstance().getLineResult(9201).pingSuccess);
    }
}
