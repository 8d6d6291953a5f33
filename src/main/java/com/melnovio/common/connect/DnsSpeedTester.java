package com.melnovio.common.connect;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.boost.BoostController;
import app.executor.ExecutorCenter;
import app.executor.ExecutorUtils;

import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.excutor.pool.DelayedExecutor;
import com.dralarex.shadowsocks.utils.StoreUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.vpn.ShadowsocksController;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.report.ReportManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.QuickLookup;

public class DnsSpeedTester {

    /**
     * Global preference key under which all hit records are stored together as one concatenated
     * string.
     */
    private static final String HIT_TEST_KEY = "ss_dns_hit_test";
    private final ShadowsocksController vpnController;
    /**
     * Set by setConfig; scheduleTest does nothing while it is null.
     */
    private SsConfig config = null;
    /**
     * Signal of the current test run. It is replaced and swapped out under this object's monitor,
     * and isTokenValid compares it by identity, so tasks from an older run fail their check.
     */
    private CancellationSignal cancelSignal;
    /**
     * Start time in milliseconds of the last scheduled run, used to drop scheduleTest calls that
     * come less than three seconds apart.
     */
    private long lastTestTime = 0;
    /**
     * Run generation marker: a new random UUID on each setConfig, and null after stop or destroy.
     * TextUtils.equals treats two nulls as equal, so runs started while it is null still pass the
     * check.
     */
    private String token;

    public DnsSpeedTester(ShadowsocksController vpnController) {
        this.vpnController = vpnController;
    }

    /**
     * 记录命中结果
     */
    private void recordHit(String test, boolean hit) {
        try {
            // md5 returns an empty string for empty input, and the check below then returns before
            // storage is read or written.
            String id = md5(test);
            if (TextUtils.isEmpty(test)) {
                return;
            }
            // The full record set is reloaded from preferences and rewritten on every call.
            Map<String, HitRecord> map = loadHitRecords();
            HitRecord record = map.get(id);
            if (record == null) {
                record = new HitRecord(id);
            }
            // On a hit, an unhealthy record is first reset to 0 successes of 1, so one good run
            // restores it. A stored 1/4 becomes 0/1, then 1/2 after the increments below: a ratio
            // of exactly 0.5, which isUnhealthy no longer flags.
            if (hit) {
                record.markFailed();
            }
            // A miss only raises total, so 2/3 followed by a miss becomes 2/4, which is still not
            // below half.
            record.total++;
            if (hit) {
                record.success++;
            }
            map.put(id, record);
            saveHitRecords(map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 解析命中记录 @id:success/total#
     */
    private Map<String, HitRecord> parseHitRecords(String test) {
        Map<String, HitRecord> hitHashMap = new HashMap<>();
        if (TextUtils.isEmpty(test)) {
            return hitHashMap;
        }
        // The non-greedy groups split input such as '@ab12:1/4#@cd34:2/2#' into entries. A value
        // that is not a number throws inside the try below, and only that entry is skipped.
        Pattern p = Pattern.compile("@(.+?):(.+?)/(.+?)#");
        Matcher m = p.matcher(test);
        while (m.find()) {
            String id = m.group(1);
            String success = m.group(2);
            String total = m.group(3);
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(total)) {
                try {
                    HitRecord record = new HitRecord(id);
                    record.success = TextUtils.isEmpty(success) ? 0 : Long.parseLong(success);
                    record.total = TextUtils.isEmpty(total) ? 0 : Long.parseLong(total);
                    // In that example, 2/2 is dropped and 1/4 is kept, so records with no failure
                    // never survive a load/save cycle.
                    if (isStaleRecord(record)) {
                        continue;
                    }
                    hitHashMap.put(id, record);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hitHashMap;
    }

    /**
     * True for null, zero-total or all-success records; parseHitRecords discards these.
     */
    private boolean isStaleRecord(HitRecord hitRecord) {
        //失败次数大于0，可以影响udpdns选择结果,不能轻易清除
        return hitRecord == null || hitRecord.total == 0 || (hitRecord.total == hitRecord.success);
    }

    private void saveHitRecords(Map<String, HitRecord> records) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, HitRecord> entry : records.entrySet()) {
            // Entries with an empty key or a null value are left out of the serialized string.
            if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            builder.append("@").append(entry.getKey()).append(":")
                    .append(entry.getValue().success).append("/").append(entry.getValue().total).append("#");
        }
        // Replaces the stored string entirely, so any record missing from the map is lost.
        PrefsUtils.putGlobalValue(HIT_TEST_KEY, builder.toString());
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes. It returns an empty string
     * for empty input or when MD5 is unavailable.
     */
    private String md5(String memo) {
        if (TextUtils.isEmpty(memo)) {
            return "";
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            byte[] digest2 = instance.digest(memo.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            int length = digest2.length;
            int i = 0;
            while (i < length) {
                byte b = digest2[i];
                // Masking with 255 maps negative bytes into 0–255, and the loop below pads single
                // digits: a byte of 10 becomes '0a' and -1 becomes 'ff'.
                String hexString = Integer.toHexString(b & 255);
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
                i++;
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Blocking entry point that benchmarks through the VPN's local port against the stored test
     * DNS server.
     */
    public static BenchmarkResult runBenchmark(CancellationSignal cancelSignal, String test) {
        final InetSocketAddress local = new InetSocketAddress("127.0.0.1", AppSettings.getInstance().getVpnLocalPort());
        String dnsCheckAddress = StoreUtils
                .getString("test-dns-ip", Constants.Default.CLOUDFLARE_DNS);
        int dnsCheckPort = StoreUtils
                .getInt("test-dns-port", Constants.Default.CLOUDFLARE_DNS_PORT);
        try {
            // The InetSocketAddress constructor throws on an out-of-range port or a null host. In
            // that case the address and the port both revert to the built-in defaults.
            new InetSocketAddress(dnsCheckAddress, dnsCheckPort);
        } catch (Throwable ignored) {
            dnsCheckAddress = Constants.Default.CLOUDFLARE_DNS;
            dnsCheckPort = Constants.Default.CLOUDFLARE_DNS_PORT;
        }
        return benchmarkDns(cancelSignal,
                local,
                test,
                dnsCheckAddress,
                dnsCheckPort);
    }

    /**
     * A run is current only if its signal is the live one and not cancelled, and its token equals
     * the tester's token. pause replaces the signal; setConfig and stop change the token.
     */
    private boolean isTokenValid(CancellationSignal cancelSignal, String token) {
        return cancelSignal != null && !cancelSignal.isCanceled() && cancelSignal == this.cancelSignal
                && TextUtils.equals(token, this.token);
    }

    /**
     * Like Callable, but allowed to throw any Throwable, which PooledTask.run captures as the
     * task's error.
     */
    interface Task2<T> {
        T call() throws Throwable;
    }

    /**
     * 启动测试
     */
    private void scheduleTest() {
        if (config == null) {
            return;
        }
        final String test;
        // The server field is preferred over host; the chosen value is the hit-record key passed
        // on as test.
        if (!TextUtils.isEmpty(config.server)) {
            test = config.server;
        } else {
            test = config.host;
        }
        if (TextUtils.isEmpty(test)) {
            return;
        }
        final int localPort = config.localPort;
        final String dnsAddress = config.getDnsIp();
        final int dnsPort = config.getDnsPort();
        if (TextUtils.isEmpty(dnsAddress)) {
            return;
        }
        // A call within three seconds of the previous start is dropped, and the run already in
        // progress is not cancelled.
        if (System.currentTimeMillis() - lastTestTime < TimeUnit.SECONDS.toMillis(3)) {
            System.err.println("schedule too fast");
            return;
        }
        lastTestTime = System.currentTimeMillis();
        // The previous run is cancelled before the new signal is installed, so its tasks stop and
        // its late awaitBenchmark fails the token check.
        cancelRunning();
        CancellationSignal cancelSignal;
        synchronized (this) {
            cancelSignal = new CancellationSignal();
            this.cancelSignal = cancelSignal;
        }
        // The token is captured once here. A later setConfig or stop changes the field, and every
        // task of this run then throws in checkToken.
        final String registerToken = this.token;
        final InetSocketAddress local = new InetSocketAddress("127.0.0.1", localPort);
        boolean notFallback = startTests(cancelSignal,
                registerToken,
                test,
                local,
                dnsAddress,
                dnsPort);
        // The delayed UDP-only fallback is scheduled only when startTests returns false.
        if (!notFallback) {
            scheduleFallback(cancelSignal, registerToken, test, local, dnsAddress, dnsPort);
        }
    }

    /**
     * Filled by benchmarkDns. Fields keep their -1 defaults until computeStats runs, and until
     * then latencies holds absolute timestamps rather than durations.
     */
    public static class BenchmarkResult {

        public long startTime;
        /**
         * Set only by the first TCP task that gets a non-empty answer; 0 or less means no TCP
         * success.
         */
        public long firstSuccessTime = -1;
        public long firstLatency = -1;
        public int succeeded = -1; //是否成功，
        public int successCount = -1;  //成功的个数
        /**
         * One slot per UDP query, holding the millisecond timestamp of its answer, or 0 when none
         * came.
         */
        public long[] latencies;
        public long averageLatency = -1;
        public final List<String> results = new ArrayList<>();

        /**
         * Converts timestamps to durations from startTime. With startTime 1000 and latencies
         * {1120, 0, 1180, 0, 0}, successCount is 2 and averageLatency is (120 + 180) / 2 = 150.
         * succeeded and firstLatency depend only on the TCP first-success time.
         */
        private synchronized void computeStats() {
            long totalTime = 0;
            int successCount = 0;
            for (long latency : latencies) {
                if (latency > 0) {
                    successCount++;
                    totalTime += latency - startTime;
                }
            }
            this.successCount = successCount;
            averageLatency = successCount <= 0 ? -1 : totalTime / successCount;
            firstLatency = firstSuccessTime > 0 ? (firstSuccessTime - startTime) : -1;
            succeeded = firstSuccessTime > 0 ? 1 : 0;
            //过滤掉无效结果
            for (Iterator<String> iterator = results.iterator(); iterator.hasNext(); ) {
                String result = iterator.next();
                if (TextUtils.isEmpty(result)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Runs from the signal's cancel listener: it cancels the delayed scoring task and every query
     * task that is still pending.
     */
    private static void cancelPending(Future<?> future, List<PooledTask<String>> tasks1,
            List<PooledTask<String>> tasks2) {
        future.cancel(true);
        PooledTask.cancelAll(tasks1);
        PooledTask.cancelAll(tasks2);
    }

    /**
     * Throwing aborts the calling task. PooledTask records the exception as its error, and inside
     * awaitBenchmark it ends the delayed task before anything is reported or recorded.
     */
    private void checkToken(CancellationSignal cancelSignal, String registerToken)
            throws RuntimeException {
        if (!isTokenValid(cancelSignal, registerToken)) {
            throw new RuntimeException("token invalid");
        }
    }

    private boolean startTests(CancellationSignal cancelSignal,
            String registerToken,
            String test,
            SocketAddress local,
            String dnsAddress,
            int dnsPort) {
        // This is a static field, so the five-second limit applies to every later QuickLookup
        // call, not only to this run.
        QuickLookup.DEFAULT_TIMEOUT_SEC = 5;
        final DelayedExecutor executor = ExecutorCenter.getInstance().getExecutor("computation");
        List<PooledTask<String>> tcpTasks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            final int id = i;
            // TCP probes start 0, 500, 1000, 1500 and 2000 ms after submission. The first
            // non-empty answer cancels the rest through the shared list.
            tcpTasks.add(PooledTask.submit(executor, i * 500,
                    () -> {
                        return queryTcpChecked(cancelSignal, registerToken, id, local, dnsAddress, dnsPort, tcpTasks);
                    })
            );
        }

        List<PooledTask<String>> udpTasks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            final int id = i;
            // UDP probes start 0, 100, 200, 300 and 400 ms after submission, and one probe's
            // success does not cancel the others.
            udpTasks.add(PooledTask.submit(executor,
                    i * 100,
                    () -> {
                        return queryUdpChecked(cancelSignal, registerToken, id, local, dnsAddress, dnsPort);
                    }));
        }
        final long timeout = 10;
        // Scoring waits ten seconds, well after the last probe has started, and works with
        // whatever has finished by then.
        Future<?> future = executor.submitDelayed(() -> {
            awaitBenchmark(cancelSignal, registerToken, tcpTasks, udpTasks, test);
        }, TimeUnit.SECONDS.toMillis(timeout));
        // CancellationSignal calls this listener on cancel, and calls it at once if the signal is
        // already cancelled.
        cancelSignal.setOnCancelListener(() -> {
            cancelPending(future, tcpTasks, udpTasks);
        });
        return true;
    }

    /**
     * TCP probe for benchmarkDns: it queries test through the proxy and, on a non-empty answer,
     * cancels the sibling probes.
     */
    static String queryTcpRecord(int i,
            SocketAddress local,
            String dnsAddress,
            int dnsPort,
            String test,
            List<PooledTask<String>> task,
            BenchmarkResult result,
            CountDownLatch downLatch) throws Throwable {
        String response = QuickLookup.tcp(local, dnsAddress, dnsPort, test);
        if (!TextUtils.isEmpty(response)) {
            PooledTask.cancelAll(task);
            synchronized (result) {
                result.results.add(response);
                // Only the first TCP success records the time and counts the latch down, so TCP
                // supplies at most one of the latch's six counts.
                if (result.firstSuccessTime <= 0) {
                    result.firstSuccessTime = System.currentTimeMillis();
                    downLatch.countDown();
                }
            }
        }
        return response;
    }

    private static String queryUdpRecord(int i,
            SocketAddress local,
            String dnsAddress,
            int dnsPort,
            BenchmarkResult result,
            CountDownLatch downLatch) throws Throwable {
        String response = QuickLookup.udp(local, dnsAddress, dnsPort, "www.google.com");
        if (!TextUtils.isEmpty(response)) {
            // Stores the absolute answer time in this probe's slot; computeStats subtracts
            // startTime later.
            result.latencies[i] = System.currentTimeMillis();
            synchronized (result) {
                result.results.add(response);
            }
            // Each UDP success counts down once, so five UDP answers plus the first TCP answer
            // release the latch early.
            downLatch.countDown();
        }
        return response;
    }

    private static void awaitResults(CountDownLatch countDownLatch,
            List<PooledTask<String>> tcpTasks,
            List<PooledTask<String>> udpTasks) {
        try {
            // Waits at most five seconds. An interrupt from cancelBenchmark ends the wait early
            // and falls through to the cancellation below.
            countDownLatch.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancelling the stragglers here lets future.get in benchmarkDns return soon after the
        // wait ends.
        PooledTask.cancelAll(tcpTasks);
        PooledTask.cancelAll(udpTasks);
        final String tcpResult = PooledTask.firstResult(tcpTasks);
        List<String> udpResult = PooledTask.collectResults(udpTasks);
        final List<Throwable> udpErrors = PooledTask.collectErrors(udpTasks);
        //过滤掉无效的结果
        for (Iterator<String> iterator = udpResult.iterator(); iterator.hasNext(); ) {
            String result = iterator.next();
            if (TextUtils.isEmpty(result)) {
                iterator.remove();
            }
        }
    }

    /**
     * Same cleanup as cancelPending, used by the blocking benchmark.
     */
    private static void cancelBenchmark(Future<?> mainTask, List<PooledTask<String>> tcpTasks,
            List<PooledTask<String>> udpTasks) {
        mainTask.cancel(true);
        PooledTask.cancelAll(tcpTasks);
        PooledTask.cancelAll(udpTasks);
    }

    /**
     * cancelSignal must be non-null, because its listener is set unconditionally. The call blocks
     * the calling thread until awaitResults returns.
     */
    public static BenchmarkResult benchmarkDns(CancellationSignal cancelSignal,
            SocketAddress local,
            String test,
            String dnsAddress, int dnsPort) {
        QuickLookup.DEFAULT_TIMEOUT_SEC = 5;
        String server = null;
        // The current boost server is read only as a label for the report.
        BoostController state = VpnManager.getInstance().getState();
        if (state != null) {
            BoostInfo remoteInfo = state.getBoostInfo();
            if (remoteInfo != null) {
                server = remoteInfo.server;
            }
        }
        final DelayedExecutor executor = ExecutorCenter.getInstance().getExecutor("computation");
        List<PooledTask<String>> tcpTasks = new ArrayList<>();
        List<PooledTask<String>> udpTasks = new ArrayList<>();
        BenchmarkResult result = new BenchmarkResult();
        result.startTime = System.currentTimeMillis();
        // Five slots, one per UDP probe; zero marks a probe that got no answer.
        result.latencies = new long[5];
        Arrays.fill(result.latencies, 0);
        // Six counts: one per UDP success plus one for the first TCP success.
        CountDownLatch downLatch = new CountDownLatch(5 + 1);
        for (int i = 0; i < 5; i++) {
            final int id = i;
            // All ten probes are submitted with no delay, unlike the staggered starts in
            // startTests.
            tcpTasks.add(PooledTask.submit(executor, 0,
                    () -> {
                        return queryTcpRecord(id, local, dnsAddress, dnsPort, test, tcpTasks, result, downLatch);
                    }));
        }
        for (int i = 0; i < 5; i++) {
            final int id = i;
            udpTasks.add(PooledTask.submit(executor,
                    0,
                    () -> {
                        return queryUdpRecord(id, local, dnsAddress, dnsPort, result, downLatch);
                    }));
        }

        Future<?> future = executor.submitDelayed(() -> {
            awaitResults(downLatch, tcpTasks, udpTasks);
        }, 0);
        cancelSignal.setOnCancelListener(() -> {
            cancelBenchmark(future, tcpTasks, udpTasks);
        });
        try {
            // Cancellation or interruption is only logged; stats are still computed from whichever
            // probes finished.
            future.get();
        } catch (ExecutionException | InterruptedException | CancellationException e) {
            e.printStackTrace();
        }
        result.computeStats();
        // Reports succeeded (1 if TCP answered) as the TCP value and the UDP success count as the
        // UDP value.
        reportBenchmark((server == null) ? "" : server, "dns_benchmark_mode_quality", result.succeeded,
                result.successCount);
        return result;
    }

    String queryTcpChecked(CancellationSignal cancelSignal,
            String registerToken,
            int i,
            SocketAddress local,
            String dnsAddress,
            int dnsPort,
            List<PooledTask<String>> task) throws Throwable {
        // Fails fast if the run was superseded between scheduling and this delayed start.
        checkToken(cancelSignal, registerToken);
        String response = QuickLookup.tcp(local, dnsAddress, dnsPort, "www.google.com");
        if (!TextUtils.isEmpty(response)) {
            PooledTask.cancelAll(task);
        }
        return response;
    }

    /**
     * Defers runFallbackTest by two seconds; the returned flag is always true.
     */
    private boolean scheduleFallback(CancellationSignal cancelSignal,
            String registerToken,
            String test,
            SocketAddress local,
            String dnsAddress,
            int dnsPort) {
        //安排后备计划
        ExecutorUtils.postDelayed(() -> {
            runFallbackTest(cancelSignal, local, dnsAddress, dnsPort, registerToken, test);
        }, 2000);
        return true;
    }

    /**
     * Sequential UDP-only check: up to five queries, stopping once three have succeeded.
     */
    private void runFallbackTest(CancellationSignal cancelSignal,
            SocketAddress local,
            String dnsAddress,
            int dnsPort,
            String registerToken,
            String test) {
        if (cancelSignal.isCanceled()) {
            return;
        }
        boolean succeed = false;
        int succeedCount = 0;
        for (int i = 0; i < 5; i++) {
            // Checked at the top of each pass, so the loop stops as soon as three successes are
            // counted; the count therefore never exceeds 3.
            if (succeedCount >= 3) {
                succeed = true;
                break;
            }
            boolean result = false;
            try {
                String response = QuickLookup.udp(local, dnsAddress, dnsPort, "www.google.com");
                result = !TextUtils.isEmpty(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A superseded run stops here without counting the answer just received, but the
            // report and the record below still run with the partial count.
            if (!isTokenValid(cancelSignal, registerToken)) {
                break;
            }
            if (result) {
                succeedCount++;
            }
        }
        // Reports 0 as the TCP value because no TCP probe ran. The hit ratio below always divides
        // by five, even after an early stop: three successes give 0.6, a hit, and two give 0.4, a
        // miss.
        reportBenchmark(test, "dns_benchmark_mode_auto", 0, succeedCount);
        //记录命中结果
        recordHit(test, succeedCount / 5.0d > 0.5);
        // If no UDP query got an answer, the VPN controller is asked to update its DNS server.
        if (succeedCount == 0) {
            vpnController.sendDnsServerUpdate();
        }
    }

    /**
     * Mind the mapping: total is sent as the TCP pass value and success as the UDP pass value. Any
     * failure while building or sending the report is logged and swallowed.
     */
    public static void reportBenchmark(final String test, String mode, int total, int success) {
        try {
            final Bundle parameters = new Bundle();
            parameters.putString("benchmark_server", test);
            parameters.putString("benchmark_type", mode);
            parameters.putInt("benchmark_udp_passed", success);
            parameters.putInt("benchmark_tcp_passed", total);
            ReportManager.getInstance().getAppState()
                    .report(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String queryUdpChecked(CancellationSignal cancelSignal,
            String registerToken,
            int i,
            SocketAddress local,
            String dnsAddress,
            int dnsPort) throws Throwable {
        checkToken(cancelSignal, registerToken);
        return QuickLookup.udp(local, dnsAddress, dnsPort, "www.google.com");
    }

    /**
     * Sends a UDP query for host through the local proxy to QuickLookup's default DNS server on
     * port 53, then passes the answer string to InetAddress.getAllByName. An empty answer or any
     * failure becomes an UnknownHostException naming host, so a returned list is never empty.
     */
    @NonNull
    public static List<InetAddress> resolveHost(String host) throws UnknownHostException {
        final InetSocketAddress local = new InetSocketAddress("127.0.0.1",
                AppSettings.getInstance().getVpnLocalPort());
        final int dnsPort = 53;
        String dnsAddress = QuickLookup.getDefaultDnsServer();
        try {
            String response = QuickLookup.udp(local, dnsAddress, dnsPort, host);
            if (TextUtils.isEmpty(response)) {
                throw new Exception("empty");
            }
            return Arrays.asList(InetAddress.getAllByName(response));
        } catch (Exception ignored) {
            throw new UnknownHostException(host);
        }
    }

    /**
     * Cancels the current run but keeps the token, so a later scheduleTest under the same config
     * is still valid.
     */
    private void cancelRunning() {
        cancelTest(false);
    }

    /**
     * With unhosted true the token is cleared as well, so runs that captured the old token fail
     * their checks.
     */
    private void cancelTest(boolean unhosted) {
        if (unhosted) {
            this.token = null;
        }
        final CancellationSignal cancelToken;
        // The signal is swapped out under the monitor and cancelled after the monitor is released,
        // so the cancel listener runs without this object's lock held.
        synchronized (this) {
            cancelToken = this.cancelSignal;
            this.cancelSignal = null;
        }
        if (cancelToken != null) {
            try {
                cancelToken.cancel();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Runnable wrapper that keeps a task's outcome for later inspection. done is set only after a
     * normal return and error only after a throw; a task cancelled before it ran has neither.
     */
    private static class PooledTask<T> implements Runnable {

        private final Task2<T> task;
        private boolean done = false;
        private T result;
        private Throwable error;
        private Future<?> future;

        public PooledTask(Task2<T> task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                result = task.call();
                done = true;
            } catch (Throwable e) {
                this.error = e;
            }
        }

        public T getResult() {
            return result;
        }

        public Throwable getError() {
            return error;
        }

        public PooledTask<T> setFuture(Future<?> future) {
            this.future = future;
            return this;
        }

        /**
         * Creates, schedules and returns the task with its future attached, so it can be cancelled
         * later.
         */
        public static <T> PooledTask<T> submit(DelayedExecutor executor, int delay, Task2<T> task) {
            return new PooledTask<>(task).schedule(executor, delay);
        }

        public PooledTask<T> schedule(DelayedExecutor executor, long delay) {
            return setFuture(executor.submitDelayed(this, delay));
        }

        /**
         * A null or empty return still counts as success, which is why callers filter empty
         * strings out of collected results.
         */
        public boolean isSucceeded() {
            return getError() == null && done;
        }

        /**
         * Cancels with interruption only while the future is unfinished; finished tasks are left
         * alone.
         */
        public void cancel() {
            if (future != null && !future.isDone()) {
                this.future.cancel(true);
            }
        }

        /**
         * Returns the result of the first succeeded task in list order, not the earliest to
         * finish, or null when none succeeded.
         */
        public static <T> T firstResult(Iterable<PooledTask<T>> tasks) {
            for (PooledTask<T> task1 : tasks) {
                if (task1.isSucceeded()) {
                    return task1.getResult();
                }
            }
            return null;
        }

        public static <T> List<T> collectResults(Iterable<PooledTask<T>> tasks) {
            List<T> results = new ArrayList<>();
            for (PooledTask<T> task : tasks) {
                if (task.isSucceeded()) {
                    results.add(task.getResult());
                }
            }
            return results;
        }

        /**
         * Gathers every recorded throwable, including the RuntimeException thrown by checkToken.
         */
        public static List<Throwable> collectErrors(Iterable<? extends PooledTask<?>> tasks) {
            List<Throwable> errors = new ArrayList<>();
            for (PooledTask<?> task : tasks) {
                if (task.getError() != null) {
                    errors.add(task.getError());
                }
            }
            return errors;
        }

        public static <T> void cancelAll(Iterable<PooledTask<T>> tasks) {
            for (PooledTask<T> task : tasks) {
                task.cancel();
            }
        }
    }

    /**
     * Reads with an empty-string default, which parseHitRecords turns into an empty map.
     */
    private Map<String, HitRecord> loadHitRecords() {
        return parseHitRecords((String) PrefsUtils.getGlobalValue(HIT_TEST_KEY, ""));
    }

    /**
     * True only for configs with udpdns enabled whose stored record has a success ratio below 0.5.
     * For example, a stored 1/3 returns true and 1/2 returns false; a server with no record, or
     * with no failures, returns false.
     */
    public boolean isUdpDnsHit(SsConfig ssConfig) {
        if (ssConfig == null || !ssConfig.isUdpdns()) {
            return false;
        }
        // Uses the same server-then-host key choice as scheduleTest, so both address the same
        // record.
        String mac = ssConfig.server;
        if (TextUtils.isEmpty(mac)) {
            mac = ssConfig.host;
            if (TextUtils.isEmpty(mac)) {
                return false;
            }
        }
        try {
            String id = md5(mac);
            if (TextUtils.isEmpty(id)) {
                return false;
            }
            Map<String, HitRecord> records = loadHitRecords();
            if (records.isEmpty()) {
                return false;
            }
            HitRecord hitRecord = records.get(id);
            return hitRecord != null && hitRecord.isUnhealthy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void awaitBenchmark(CancellationSignal cancelSignal,
            String registerToken,
            List<PooledTask<String>> task,
            List<PooledTask<String>> udpTasks,
            String test) {
        // A superseded or cancelled run throws here, so nothing is reported or recorded for it.
        checkToken(cancelSignal, registerToken);
        // Probes still pending after ten seconds are cancelled before results are read.
        PooledTask.cancelAll(task);
        PooledTask.cancelAll(udpTasks);
        final String tcpResult = PooledTask.firstResult(task);
        List<String> udpResult = PooledTask.collectResults(udpTasks);
        PooledTask.collectErrors(udpTasks);
        //过滤掉无效结果
        for (Iterator<String> iterator = udpResult.iterator(); iterator.hasNext(); ) {
            String result = iterator.next();
            if (TextUtils.isEmpty(result)) {
                iterator.remove();
            }
        }
        // Recording requires a TCP answer; without one, the UDP count is reported but nothing is
        // recorded.
        boolean hit = !TextUtils.isEmpty(tcpResult);
        reportBenchmark(test, "dns_benchmark_mode_auto", hit ? 1 : 0, udpResult.size());
        // The UDP ratio divides by the five submitted probes: three answers give 0.6 and count as
        // a hit, two give 0.4 and count as a miss.
        if (hit) {
            //tcp 结果可用时，使用udp结果判断命中情况
            //当udp成功率超过阈值（eg.50%）判定为命中
            recordHit(test, udpResult.size() / (double) udpTasks.size() > 0.5);
            // If TCP worked but no UDP probe answered, the VPN controller is asked to update its
            // DNS server.
            if (udpResult.isEmpty()) {
                vpnController.sendDnsServerUpdate();
            }
        }
    }

    /**
     * Subject to the three-second throttle and to a non-null config in scheduleTest.
     */
    public void retest() {
        scheduleTest();
    }

    /**
     * The new token invalidates tasks of runs started under the previous config, but does not
     * cancel them or start a new run.
     */
    public void setConfig(SsConfig config) {
        this.token = UUID.randomUUID().toString();
        this.config = config;
    }

    /**
     * Clears the token and cancels the current run. A later retest then runs with a null token
     * until setConfig is called again.
     */
    public void stop() {
        cancelTest(true);
    }

    /**
     * Same effect as stop.
     */
    public void destroy() {
        cancelTest(true);
    }

    /**
     * Success and attempt counts for one server, keyed by the MD5 of its address.
     */
    private static class HitRecord {

        private static final double SUCCESS_RATIO = 0.5;
        public final String key;
        public long total;
        public long success;

        public HitRecord(String key) {
            this.key = key;
        }

        /**
         * Acts only on unhealthy records: it resets them to 0 successes of 1, so the caller's
         * increments that follow start almost from scratch.
         */
        public void markFailed() {
            if (isUnhealthy()) {
                total = 1;
                success = 0;
            }
        }

        /**
         * Unhealthy when the ratio is strictly below 0.5: 1/3 is unhealthy, while 1/2 and 0/0 are
         * not.
         */
        public boolean isUnhealthy() {
            return total != 0 && (success / (double) total) < SUCCESS_RATIO;
        }

        @NonNull
        @Override
        public String toString() {
            return "Benchmark{" +
                    "id='" + key + '\'' +
                    ", success=" + success +
                    ", total=" + total +
                    '}';
        }
    }

    /**
     * Cancels the current run but keeps the token; retest can start a new run once three seconds
     * have passed since the last start.
     */
    public void pause() {
        cancelRunning();
    }
}
