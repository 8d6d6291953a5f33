package com.melnovio.common.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TikAvailable's probe of a line's detect port: a line is available only when exactly 64 bytes
 * answer the handshake. The stand-in server's detect port (18003 at its lines' own addresses,
 * 127.0.0.10 and on) answers 64 bytes. And PingManager's groups of pings.
 */
@RunWith(AppTestRunner.class)
public class LineAvailabilityTest {

    @Before
    public void setUp() throws Exception {
        LineTests.startServer();
        LineTests.settle();
    }

    private static LineInfo line(int id, int detectPort) {
        LineInfo line = new LineInfo(id, "line " + id);
        line.ipaddr = "127.0.0.1";
        line.detectPort = detectPort;
        return line;
    }

    @Test
    public void onlyA64ByteAnswerMakesALineAvailable() throws Exception {
        try (ServerSocket shortAnswer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // The port is read before closing, so the refused line targets a port that was just
            // free and now has no listener.
            int closedPort = closed.getLocalPort();
            closed.close();
            Thread answerer = new Thread(() -> {
                try (Socket s = shortAnswer.accept(); OutputStream out = s.getOutputStream()) {
                    // The read waits at most one second for the handshake, so the probe gets a
                    // short answer instead of a hang even if it sends nothing.
                    s.setSoTimeout(1000);
                    try {
                        s.getInputStream().read(new byte[4096]);
                    } catch (SocketTimeoutException noHandshake) {
                        // answer anyway
                    }
                    // 32 bytes is half the required length, so this line should end up
                    // unavailable.
                    out.write(new byte[32]);
                } catch (Exception ignored) {
                    // the test fails on the line's state
                }
            });
            answerer.start();

            LineInfo good = line(9101, 18003);
            good.ipaddr = "127.0.0.10";
            LineInfo wrongLength = line(9102, shortAnswer.getLocalPort());
            LineInfo refused = line(9103, closedPort);
            AtomicBoolean finished = new AtomicBoolean();
            // The callback sets finished when the group is done; waitFor polls it for up to 15
            // seconds.
            TikAvailable.get().startTestGroup("probe-test", Arrays.asList(good, wrongLength, refused), () -> finished.set(true));
            AppLauncher.waitFor(null, finished::get, 15000);

            assertEquals(1, good.available);
            assertEquals(0, wrongLength.available);
            assertEquals(0, refused.available);
            // The probe's result is also kept by LineManager under the line id, and GOAvailable
            // sorts the ids into available and excluded sets.
            assertEquals(1, LineManager.getInstance().getLineResult(9101).available);
            GOAvailable.Result result = GOAvailable.Companion.getShared().getTestLinesNow();
            assertTrue(result.getAllAvailableLine().contains(9101));
            assertTrue(result.getAllExcludeLine().containsAll(Arrays.asList(9102, 9103)));
            assertFalse(result.getAllAvailableLine().contains(9102));
            // A non-negative ping time shows the good line's round trip was recorded in the last
            // test.
            assertTrue(TikAvailable.get().getLastTestDirectly().getPingTime(9101) >= 0);
        }
    }

    @Test
    public void aCancelledPingCountsForNoNewGroupOfTheSameName() throws Exception {
        PingManager pings = PingManager.getInstance();
        // The cast assumes the executor is a ThreadPoolExecutor; its task counters tell when the
        // queued ping has run.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) pings.getExecutor();
        pings.startPingGroup("ping-test", Collections.singletonList(line(9201, 0)), null);
        // the ping has run and its result waits on the main looper
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
            Thread.sleep(10);
        }
        pings.cancelAll();

        CountDownLatch release = new CountDownLatch(1);
        // One blocking task per core thread occupies the pool, so the second group's ping queues
        // behind them and cannot run yet.
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            pool.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                    // released
                }
            });
        }
        AtomicBoolean finished = new AtomicBoolean();
        pings.startPingGroup("ping-test", Collections.singletonList(line(9202, 0)), () -> finished.set(true));
        // Settling delivers the cancelled group's waiting result; finished must stay false,
        // showing that result was not counted for the new group of the same name.
        LineTests.settle();
        assertFalse(finished.get());

        // Freeing the pool lets the new ping run, after which its group's callback must fire
        // within 15 seconds.
        release.countDown();
        AppLauncher.waitFor(null, finished::get, 15000);
    }
}
