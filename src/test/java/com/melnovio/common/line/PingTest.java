package com.melnovio.common.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.line.ping.PingTask;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** PingManager on a host without /system/bin/ping: the ping fails and is recorded, nothing throws. */
@RunWith(AppTestRunner.class)
public class PingTest {

    @Before
    public void setUp() throws Exception {
        LineTests.settle();
    }

    @Test
    public void pingTaskReportsFailure() {
        Assume.assumeFalse(new File("/system/bin/ping").exists());
        AtomicReference<PingBean> result = new AtomicReference<>();
        new PingTask("127.0.0.1", null, "gtsPing", 60, 3, 1f, new PingTask.PingListener() {
            @Override
            public void onResult(PingBean pingResult) {
                result.set(pingResult);
            }

            @Override
            public void onCancel() {
            }
        }).run();

        assertNotNull(result.get());
        assertFalse(result.get().isSuccess());
        assertEquals("127.0.0.1", result.get().getAddress());
    }

    @Test
    public void missingPingCommandIsAFailedPing() throws Exception {
        Assume.assumeFalse(new File("/system/bin/ping").exists());
        LineInfo line = new LineInfo(9201, "ping test");
        line.ipaddr = "127.0.0.1";
        line.pingSuccess = true;
        AtomicBoolean finished = new AtomicBoolean();

        PingManager.getInstance().startPingGroup("ping-test", Collections.singletonList(line), () -> finished.set(true));
        LineTests.waitFor(finished::get, 10000);

        assertFalse(line.pingSuccess);
        assertNotNull(LineManager.getInstance().getLineResult(9201));
        assertFalse(LineManager.getInstance().getLineResult(9201).pingSuccess);
    }
}
