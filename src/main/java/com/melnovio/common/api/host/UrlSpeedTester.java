/*
 * Tests candidate API hosts and IP endpoints over a dedicated OkHttp client, and switches the
 * app's base URL to the first candidate that answers its IP-info request. The public triggers
 * (startSpeedTest, startManualTest, onBackToApp, connectTestAsync, onNetworkError,
 * shouldRetryOnError) all lead into connectTest. connectTest lets only one run go at a time
 * through isTesting and a CountDownLatch, and stamps each run with a generation number so that
 * stale runs give up. A run builds a prioritised candidate list from HostService and requests
 * every candidate in parallel; the first success wins a shared connected flag, records the host
 * and posts an event. When no candidate succeeds, a remote domain/IP list is fetched and tested.
 * Two separate paths run a bounded automatic sweep through RequestDispatcher and probe single
 * resolved IP addresses for latency.
 */
package com.melnovio.common.api.host;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ToastUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonSyntaxException;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.api.ErrorReportingInterceptor;
import com.melnovio.common.api.EvalConfigManager;
import com.melnovio.common.api.HttpClientHolder;
import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.app.entity.IpInfo;
import com.melnovio.common.connect.vpn.ProxyRegistry;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.overwrite.OverwriteHelper;
import com.melnovio.common.api.RequestFactory;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.utils.CacheWrapper;
import com.melnovio.common.utils.ElapsedTimer;
import com.melnovio.common.utils.RxConsumers;

import error.ErrorUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableConverter;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleConverter;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.internal.functions.Functions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.HttpException;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.exception.ParseException;

/**
 * 域名/IP 测速器 —— 负责对候选接入点进行测速，并选用最先连通的地址。
 */
public class UrlSpeedTester {

    /**
     * Supplies every host list used to build candidates, stores the last primary host and
     * latencies, and is also handed to HttpClientHolder when the client is built.
     */
    private final HostService repository;
    private final HostListener listener;
    private final OkHttpClient httpClient;

    /**
     * Three 10-second gates checked through tryTick. delayLimiter throttles startSpeedTest,
     * retryLimiter throttles failure-driven retests, and ipInfoLimiter decides whether a failed
     * IP-info check may start a full speed test.
     */
    private final ElapsedTimer delayLimiter = new ElapsedTimer(TimeUnit.SECONDS.toMillis(10));
    private final ElapsedTimer retryLimiter = new ElapsedTimer(TimeUnit.SECONDS.toMillis(10));
    private final ElapsedTimer ipInfoLimiter = new ElapsedTimer(TimeUnit.SECONDS.toMillis(10));

    /**
     * Minimum spacing, in elapsedRealtime milliseconds, between two automatic sweeps started by
     * startAutoTest.
     */
    private final long autoTestIntervalMs = TimeUnit.SECONDS.toMillis(10);
    /**
     * networkTestGate spaces out startNetworkDiscovery runs by 3 minutes. speedTestGate decides
     * when fetchIpInfo may refetch the remote config instead of reusing lastResult.
     */
    private final ElapsedTimer networkTestGate = new ElapsedTimer(TimeUnit.MINUTES.toMillis(3));
    private final ElapsedTimer speedTestGate = new ElapsedTimer(TimeUnit.MINUTES.toMillis(10));

    /**
     * Start time of the probe currently in flight for each IP. An IP probed less than 10 s ago is
     * skipped, and the entry is removed as soon as its call completes.
     */
    private final Map<InetAddress, Long> lastProbeTimes = new ConcurrentHashMap<>();
    /**
     * Run of consecutive network-type failures counted by shouldRetryOnError. It is reset on any
     * success and again whenever it reaches 5.
     */
    private final AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * Slots for long-lived subscriptions. startupDisposable holds the current manual test,
     * autoTestDisposable holds the running sweep (non-null means a sweep is active), and
     * retestDisposable is claimed by network discovery.
     */
    private final AtomicReference<Disposable> startupDisposable = new AtomicReference<>(null);
    private final AtomicReference<CompositeDisposable> refreshDisposable = new AtomicReference<>(null);
    private final AtomicReference<Disposable> autoTestDisposable = new AtomicReference<>(null);
    private final AtomicReference<Disposable> retestDisposable = new AtomicReference<>(null);

    /**
     * Raised by every connectTest run. startTest, checkNetworkReady and prepareTestList compare
     * the value they captured against it and stop once a newer run has begun.
     */
    private final AtomicInteger testGeneration = new AtomicInteger(0);
    /**
     * isStarted is set by the first startUrlTest, so later non-forced calls return false.
     * isRunning stays true while that startup pipeline is alive and makes shouldRetryOnError back
     * off.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * isTesting is the single-run guard claimed in connectTest. testLatch is released when the
     * current run ends, and testAsync waits on it.
     */
    private final AtomicBoolean isTesting = new AtomicBoolean(false);
    private final AtomicReference<CountDownLatch> testLatch = new AtomicReference<>(null);

    /**
     * A manual test is refused within 3 minutes of the previous one. isManualTesting additionally
     * blocks overlapping manual tests.
     */
    private final long manualTestIntervalMs = TimeUnit.MINUTES.toMillis(3);
    private final AtomicLong lastManualTestTime = new AtomicLong(0);
    private final AtomicBoolean isManualTesting = new AtomicBoolean(false);

    /**
     * elapsedRealtime at which the last automatic sweep claimed its slot; both startAutoTest and
     * isTimeToRetest read it.
     */
    private volatile long lastAutoTestTime = 0;

    /** 最近一次获取的远程域名/IP 配置 */
    private volatile EvalConfigManager.DomainIpConfig lastResult = null;

    /**
     * Builds a probe-only client. Its pool keeps no idle connections and drops them after 100 ms,
     * so each probe pays its own connect cost. With 5 s timeouts and no connection retry, a dead
     * host reports failure quickly instead of being retried silently.
     */
    public UrlSpeedTester(HostService repo, HostListener l) {
        this.repository = repo;
        this.listener = l;

        OkHttpClient.Builder builder = HttpClientHolder.createBuilder("OkTester Dispatcher")
                .connectionPool(new ConnectionPool(0, 100, TimeUnit.MILLISECONDS))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(ErrorReportingInterceptor.INSTANCE)
                .addInterceptor(new TimingInterceptor())
                .cache(null);

        this.httpClient = HttpClientHolder.buildWithHosts(repo, builder);
    }

    /**
     * Adapts an OkHttp Call to Disposable so that raw probes can join a CompositeDisposable.
     * Disposing the bag cancels the call, and the call's cancelled state counts as disposed.
     */
    static class CallDisposable implements Disposable {
        private final Call call;

        CallDisposable(@NonNull Call c) {
            this.call = c;
        }

        @Override
        public boolean isDisposed() {
            return call.isCanceled();
        }

        @Override
        public void dispose() {
            call.cancel();
        }
    }

    /**
     * Terminal converter for fire-and-forget use. It subscribes with no-op value handlers, sends
     * errors to RxConsumers.ERROR_CONSUMER, and hands back the Disposable.
     */
    private static class DisposeTransformer<T> implements ObservableConverter<T, Disposable>, SingleConverter<T, Disposable> {

        @Override
        public Disposable apply(Observable<T> upstream) {
            return upstream.subscribe(Functions.emptyConsumer(), RxConsumers.ERROR_CONSUMER, Functions.EMPTY_ACTION, Functions.emptyConsumer());
        }

        public static <In> DisposeTransformer<In> newInstance() {
            return new DisposeTransformer<>();
        }

        @Override
        public Disposable apply(Single<T> upstream) {
            return upstream.subscribe(Functions.emptyConsumer(), RxConsumers.ERROR_CONSUMER);
        }
    }

    static void disposeQuietly(final Disposable d) {
        CacheWrapper.dispose(d);
    }

    private <T> OverwriteHelper.ProgressTransformer<T> progressTransformer() {
        return OverwriteHelper.getTransformer();
    }

    private static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Advances the run number and wraps at the top of the int range. For example, 5 becomes 6,
     * while Integer.MAX_VALUE is swapped to 0 by the compare-and-set and 0 is returned without a
     * further increment.
     */
    private int nextGeneration() {
        if (!testGeneration.compareAndSet(Integer.MAX_VALUE, 0)) {
            testGeneration.addAndGet(1);
        }
        return testGeneration.get();
    }

    /**
     * Installs a fresh single-count latch for the new run and releases the previous one, so
     * callers still waiting on an older run in testAsync are let go.
     */
    private CountDownLatch swapLatch(final AtomicReference<CountDownLatch> ref) {
        final CountDownLatch latch = new CountDownLatch(1);
        countDownLatch(ref.getAndSet(latch));
        return latch;
    }

    /**
     * Counts the latch all the way down whatever its count; a null latch is ignored. Failures are
     * only printed so that releasing never breaks the caller.
     */
    private static void countDownLatch(final CountDownLatch latch) {
        if (latch == null) return;
        try {
            while (latch.getCount() > 0) latch.countDown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a parsed IpInfo into a snapshot. A body whose isSuccess is false becomes a failure
     * carrying its code and status. In both cases the IpInfo is stored in AppSettings and
     * OverwriteHelper.apply runs, and the snapshot is tagged with the probed URL.
     */
    private static RequestSnapshot mapIpSuccess(RxHttpObs rxHttpObs, long start, HttpUrl tag, IpInfo ipInfo) {
        final RequestSnapshot result = ipInfo.isSuccess() ?
                successResult(rxHttpObs.getCall(), start, elapsedRealtime()) :
                httpErrorResult(rxHttpObs.getCall(), start, elapsedRealtime(), ipInfo);
        result.setTag(tag);
        result.setPayload(ipInfo);

        AppSettings.getInstance().setIpInfo(ipInfo);
        OverwriteHelper.apply();
        return result;
    }

    /**
     * Converts a request error into a tagged failure snapshot, so that one bad candidate emits a
     * result instead of ending the shared stream.
     */
    private static RequestSnapshot mapIpError(RxHttpObs rxHttpObs, long start, HttpUrl tag, Throwable throwable) {
        final RequestSnapshot result = errorResult(rxHttpObs.getCall(), start, elapsedRealtime(), throwable);
        result.setTag(tag);
        return result;
    }

    /**
     * Drops the IpInfo content; only the fact that the current host answered matters to
     * connectTest.
     */
    private static Boolean toTrue(IpInfo ipInfo) {
        return true;
    }

    /**
     * Retry predicate for fetchIpInfo. I/O failures are retried, but HttpException, which
     * parseResponse throws for status problems, is not.
     */
    private static boolean isRetryableError(Throwable throwable) {
        return !(throwable instanceof HttpException) && throwable instanceof IOException;
    }

    /**
     * Predicate for any(): it counts the success and returns true, which makes any() stop at the
     * first successful snapshot.
     */
    private static boolean countSuccess(AtomicInteger counter, RequestSnapshot result) {
        if (result.isSuccess()) {
            counter.addAndGet(1);
            return true;
        }
        return false;
    }

    /**
     * Returns a converter that reduces a snapshot stream to one Boolean through filterSuccess,
     * using the counter passed in the second position.
     */
    protected ObservableConverter<RequestSnapshot, Single<Boolean>> errorHandler(final TestReason reason,
                                                                              final AtomicInteger successCount,
                                                                              final AtomicInteger finishCount) {
        return upstream -> filterSuccess(successCount, upstream);
    }

    /**
     * any() emits true at the first success and disposes the upstream, which cancels probes still
     * in flight through flatMap. If the stream completes with no success, it emits false.
     */
    private static Single<Boolean> filterSuccess(final AtomicInteger successCount, Observable<RequestSnapshot> upstream) {
        return upstream.any(result -> countSuccess(successCount, result));
    }

    private Observable<IpInfo> fetchIpInfoObservable() {
        return ApiService.getInstance().getIpInfo();
    }

    /**
     * Runs one full candidate test and emits whether any candidate connected. If a newer
     * generation already exists it returns false at once without notifying anyone. Otherwise the
     * listener is first told why the test was needed, and error may be null.
     */
    private Single<Boolean> startTest(int generation, final TestReason reason,
                                      final Throwable error, final HostRegistry tried) {
        if (generation != testGeneration.get()) {
            return Single.just(false);
        }

        listener.onTestFailed(reason, error);

        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger finishCount = new AtomicInteger(0);
        final AtomicInteger totalCount = new AtomicInteger(0);

        final AtomicBoolean connected = new AtomicBoolean(false);
        final Map<String, RequestSnapshot> urlResults = new LinkedHashMap<>();
        final Map<String, RequestSnapshot> hostResults = new LinkedHashMap<>();

        final AtomicBoolean started = new AtomicBoolean(false);
        final AtomicReference<String> testSession = new AtomicReference<>("");
        // A fresh registry is used when none is passed. failed is set only for Startup runs and
        // later feeds the "Startup retry" label in logTestResult.
        final HostRegistry source = tried != null ? tried : new HostRegistry();
        source.failed = reason == TestReason.Startup;

        // Order of the pipeline: the candidate list is built lazily on subscription, each entry is
        // handed to HostApplyFunction together with the shared connected flag and result maps, and
        // the stream is reduced to one Boolean. doFinally then logs the run whether it succeeded,
        // failed or was disposed.
        return Observable.fromCallable(() -> prepareTestList(started, generation, reason, source, totalCount))
                .flatMap(Observable::fromIterable)
                .compose(progressTransformer())
                .flatMap(new HostApplyFunction(this, connected, source, testSession, urlResults, hostResults))
                .as(errorHandler(reason, finishCount, totalCount))
                .doOnSuccess(k -> incrementIfTrue(successCount, k))
                .doFinally(() -> logTestResult(started, successCount, reason, error, source, hostResults, testSession, urlResults));
    }

    /**
     * Counts a true outcome; in startTest this is the only increment successCount receives, so it
     * ends at 0 or 1.
     */
    private static void incrementIfTrue(AtomicInteger counter, final Boolean result) {
        if (result) counter.addAndGet(1);
    }

    /**
     * Fire-and-forget test with updated=false, which means it returns false at once when a proxy
     * is enabled, unless the reason is Connect.
     */
    private synchronized void startSpeedTestOn(final TestReason reason) {
        final Disposable d = connectTestWrapper(reason, false).as(DisposeTransformer.newInstance());
    }

    /**
     * Starts the startup test either the first time it is called for this instance or whenever
     * updated is true. isRunning stays set until the pipeline ends. The method returns true even
     * when connectTest resolves immediately because another run holds the guard.
     */
    private boolean startUrlTest(HostRegistry tried, final boolean updated) {
        // Example: the first call with updated=false flips isStarted and proceeds, and a second
        // such call returns false. A forced call proceeds regardless and also leaves isStarted
        // set.
        if (!isStarted.compareAndSet(false, true) && !updated) {
            return false;
        }

        isRunning.set(true);
        final HostRegistry source = tried != null ? tried : new HostRegistry();
        source.failed = true;
        source.updated = updated;
        // If building or subscribing throws synchronously, doFinally never runs, so isRunning is
        // cleared here to keep shouldRetryOnError from staying blocked.
        try {
            connectTest(TestReason.Startup, true, source).doFinally(() -> clearStartedFlag()).as(DisposeTransformer.newInstance());
        } catch (Throwable e) {
            e.printStackTrace();
            isRunning.set(false);
        }
        return true;
    }

    /**
     * Forced startup test: skips the once-only check and the proxy check.
     */
    boolean startUrlTestForced(HostRegistry tried) {
        return startUrlTest(tried, true);
    }

    private void clearStartedFlag() {
        isRunning.set(false);
    }

    /**
     * Starts a Connect-reason test with updated=true, so it runs even while a proxy is enabled.
     */
    private void retryOnNetworkError() {
        connectTestAsync().as(DisposeTransformer.newInstance());
    }

    /**
     * Non-forced startup test; it returns true only on the first call for this instance.
     */
    private boolean startTestIfDue() {
        return startUrlTest(null, false);
    }

    /**
     * Single entry point for a test run. Startup goes straight to a full candidate test. Other
     * reasons first ask the current API for IP info, with a 15 s limit; if that succeeds the host
     * works and true is emitted without testing. If it fails, retryTest decides whether to run the
     * full test.
     */
    private Single<Boolean> connectTest(final TestReason reason, final boolean updated, HostRegistry tried) {
        final boolean isConnect = (reason == TestReason.Connect);
        // Only Connect runs and runs with updated set ignore an active proxy.
        if (!isConnect && !updated && ProxyRegistry.isEnabled()) {
            return Single.just(false);
        }

        if (!isTesting.compareAndSet(false, true)) {
            // 已有测速在进行：仅连接场景等待其结束
            return isConnect ? testAsync(false) : Single.just(false);
        }

        // The latch is swapped and the generation raised only after the guard is won, so waiters
        // and stale runs refer to this run.
        final CountDownLatch latch = swapLatch(testLatch);
        final int generation = nextGeneration();
        final Single<Boolean> source = reason == TestReason.Startup ?
                startTest(generation, reason, null, tried) :
                fetchIpInfoObservable().timeout(15, TimeUnit.SECONDS)
                        .compose(progressTransformer())
                        .map(UrlSpeedTester::toTrue)
                        .firstOrError().onErrorResumeNext(e -> retryTest(generation, reason, e, isConnect));
        // Clears the guard and releases the latch on success, error or disposal alike.
        return source.doFinally(() -> finishTest(latch));
    }

    private void finishTest(final CountDownLatch latch) {
        isTesting.set(false);
        countDownLatch(latch);
    }

    /**
     * Runs the full test only when checkNetworkReady passes; otherwise it emits false. The
     * original error is passed on to the listener and the log.
     */
    private Single<Boolean> retryTest(int generation, final TestReason reason, Throwable error, final boolean refresh) {
        return Single.fromCallable(() -> checkNetworkReady(refresh, generation))
                .flatMap(k -> onReadyResult(generation, reason, error, k));
    }

    private SingleSource<Boolean> onReadyResult(int generation, final TestReason reason, Throwable error, final Boolean k) {
        return !k ? Single.just(false) : startTest(generation, reason, error, null);
    }

    private void retryOnFailure() {
        startSpeedTestOn(TestReason.Failure);
    }

    /**
     * Gate for the fallback from a failed IP-info check. There must be a repository, the proxy
     * check must pass unless updated, the run must still be current, and ipInfoLimiter must allow
     * it, which limits such fallbacks to one per 10 s.
     */
    private Boolean checkNetworkReady(final boolean updated, int generation) {
        if (repository == null) return false;
        if (!updated && ProxyRegistry.isEnabled()) return false;
        if (generation != testGeneration.get()) return false;
        return ipInfoLimiter.tryTick();
    }

    /**
     * Runs on subscription. started records whether this run is still current; an expired run
     * throws so that the pipeline errors out and logTestResult skips reporting.
     */
    private List<HostEntry> prepareTestList(AtomicBoolean started, int generation, final TestReason reason,
                                            HostRegistry tried, AtomicInteger totalCount) {
        started.set(generation == testGeneration.get());
        if (!started.get()) {
            throw new IllegalStateException("Expired");
        }

        // The limiter is reset once a real test has begun.
        ipInfoLimiter.reset();
        final List<HostEntry> candidates = buildTestList(reason, tried);
        totalCount.set(candidates.size());
        return candidates;
    }

    /**
     * Collects candidates keyed by host, so a later put replaces an earlier entry for the same
     * key. Fallback hosts become type 3, primary hosts not already among them become type 2, and
     * then an IP entry is added for each known host whose IP URL parses and has not already been
     * tried.
     */
    private List<HostEntry> buildTestList(TestReason reason, @NonNull HostRegistry tried) {
        final Map<String, HostEntry> result = new HashMap<>();
        final Set<String> fallbackHosts = new LinkedHashSet<>();
        final Set<String> primaryHosts = new LinkedHashSet<>();

        if (reason == TestReason.Startup) {
            primaryHosts.addAll(repository.getAvailableHosts(tried));
        } else {
            primaryHosts.addAll(repository.getSortedHosts(tried));
        }

        if (reason == TestReason.Startup) {
            fallbackHosts.addAll(repository.getHostsOrdered(tried));
            fallbackHosts.addAll(repository.getValidHosts(tried));
        } else {
            fallbackHosts.addAll(repository.filterHosts(tried));
            fallbackHosts.addAll(repository.selectHosts(tried));
        }

        for (final String host : fallbackHosts) {
            if (TextUtils.isEmpty(host)) continue;
            final HostEntry entry = HostEntry.fromHost(host, 3);
            result.put(host, entry);
        }

        // add() on the fallback set both removes duplicates and records the host. For example, a
        // host present in both lists keeps only its type 3 entry.
        for (final String host : primaryHosts) {
            if (TextUtils.isEmpty(host)) continue;
            if (fallbackHosts.add(host)) {
                final HostEntry entry = HostEntry.fromHost(host, 2);
                result.put(host, entry);
            }
        }

        for (final String host : repository.getHostList()) {
            final String url = BaseUrlManager.getIpUrl(host);
            if (url == null) continue;
            final HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null || tried.containsHost(httpUrl.host())) continue;
            final HostEntry entry = HostEntry.ofIp(url, httpUrl.host());
            result.put(httpUrl.host(), entry);
        }

        // The map gives no useful order; applyPriorities sorts the list when any ranking was
        // applied.
        final List<HostEntry> entries = new ArrayList<>(result.values());
        applyPriorities(entries, reason == TestReason.Startup);
        return entries;
    }

    /** 按上次可用线路、已知域名顺序和首选域名提升优先级，再按优先级降序排序 */
    private void applyPriorities(List<HostEntry> entries, final boolean startup) {
        // failures acts as a priority score here: a higher value sorts first. A failure while
        // marking last-available lines is swallowed so that ranking can continue.
        boolean sort = false;
        try {
            sort = markAvailableLines(entries);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final Set<String> allHosts = repository.getHostManager().getTopHosts();
        final String preferredHost = startup ? repository.getHostManager().getLastPrimaryHost() : null;
        if (!allHosts.isEmpty()) {
            final Map<String, Integer> priorities = new HashMap<>();
            // Ranks follow the iteration order of getTopHosts, starting at 1. For example, with
            // top hosts [a, b, c], c gains 3 and a gains 1. At startup the last primary host is
            // lifted to Integer.MAX_VALUE.
            int priority = 1;
            for (final String host : allHosts) {
                priorities.put(host, priority++);
            }
            if (preferredHost != null) {
                priorities.put(preferredHost, Integer.MAX_VALUE);
            }
            for (HostEntry hostInfo : entries) {
                if (hostInfo.failures >= Integer.MAX_VALUE) continue;
                final Integer p = priorities.get(hostInfo.displayName);
                if (p == null || p <= 0) continue;
                // Adds with overflow protection. For example, failures 5 plus p 10 gives 15, while
                // p equal to Integer.MAX_VALUE leaves no room, so the score is clamped to
                // Integer.MAX_VALUE.
                if ((Integer.MAX_VALUE - p) > hostInfo.failures) {
                    hostInfo.failures += p;
                } else {
                    hostInfo.failures = Integer.MAX_VALUE;
                }
                sort = true;
            }
            // A non-empty top-host set always triggers sorting, even when no entry matched.
            sort = true;
        } else if (preferredHost != null) {
            for (HostEntry hostInfo : entries) {
                if (hostInfo.failures >= Integer.MAX_VALUE) continue;
                if (!preferredHost.equals(hostInfo.displayName)) continue;
                hostInfo.failures = Integer.MAX_VALUE;
                sort = true;
            }
        }

        if (sort) {
            Collections.sort(entries, (o1, o2) -> comparePriority(o1, o2));
        }
    }

    /**
     * Descending order by score. For example, scores 7 and 2 give 2 - 7 < 0 for (7, 2), so the
     * entry scored 7 comes first.
     */
    private static int comparePriority(final HostEntry o1, final HostEntry o2) {
        return o2.failures - o1.failures;
    }

    /**
     * Adds 1 to each non-hosts entry whose name matches a line that was available in the last
     * direct line test. It returns true once matching line hosts were found, even if no entry was
     * bumped.
     */
    private boolean markAvailableLines(List<HostEntry> entries) {
        if (entries == null || entries.isEmpty()) return false;
        final Set<Integer> availableLines = TikAvailable.get().getLastTestDirectly().getAllAvailableLine();
        if (availableLines.isEmpty()) return false;

        final List<LineInfo> lines = LineManager.getInstance().getAllLines();
        if (lines == null || lines.isEmpty()) return false;

        final Set<String> lastAvailableHosts = new HashSet<>();
        for (LineInfo line : lines) {
            if (availableLines.contains(line.id)) {
                lastAvailableHosts.add(repository.getHostForLine(line));
            }
        }
        if (lastAvailableHosts.isEmpty()) return false;

        for (HostEntry hostInfo : entries) {
            if (hostInfo.isHosts()) continue;
            if (!lastAvailableHosts.contains(hostInfo.displayName)) continue;
            if (hostInfo.failures >= Integer.MAX_VALUE) continue;
            hostInfo.failures += 1;
        }
        return true;
    }

    /**
     * Turns a body-level failure (code and status from the parsed response) into an
     * HttpException-based failure snapshot.
     */
    static RequestSnapshot httpErrorResult(@Nullable final Call call, final long sendTime,
                                           final long completeTime, final BaseResponse resp) {
        final HttpException exception = new HttpException(resp.getCode(), resp.getStatus(), null);
        return errorResult(call, sendTime, completeTime, exception);
    }

    /**
     * Failure snapshot for an HTTP response that was not successful.
     */
    static RequestSnapshot httpResponseResult(
            @Nullable final Call call,
            final long sendTime,
            final long completeTime,
            final Response resp) {
        return errorResult(call, sendTime, completeTime, new HttpException(resp));
    }

    /**
     * When the call was cancelled, the real error is replaced by an Exception with the message
     * cancelled. fillFromCall then fills the snapshot from the call, which may be null here.
     */
    static RequestSnapshot errorResult(@Nullable final Call call, long sendTime, long completeTime, final Throwable error) {
        final RequestSnapshot result = RequestSnapshot.failure(call != null && call.isCanceled() ?
                new Exception("cancelled") : error, sendTime, completeTime);
        result.fillFromCall(call);
        return result;
    }

    /**
     * Success snapshot spanning send to completion, filled from the call.
     */
    static RequestSnapshot successResult(@NonNull final Call call, final long sendTime, final long completeTime) {
        final RequestSnapshot result = RequestSnapshot.success(sendTime, completeTime);
        result.fillFromCall(call);
        return result;
    }

    /**
     * Parses the remote domain/IP config. A status that is neither successful nor 404 throws. A
     * 404 or an empty body stores the INSTANCE sentinel as lastResult, persists an empty JSON
     * object and throws. Otherwise the body is Base64-decoded to UTF-8 JSON, persisted through
     * setPrimaryHost and parsed.
     */
    private EvalConfigManager.DomainIpConfig parseResponse(Response response) throws Exception {
        if (response.code() != 404 && !response.isSuccessful()) {
            throw new HttpException(response);
        }
        byte[] content = null;
        if (response.code() != 404 && response.body() != null) {
            byte[] result = response.body().bytes();
            if (result.length > 0) {
                content = result;
            }
        }

        if (content == null) {
            lastResult = EvalConfigManager.DomainIpConfig.INSTANCE;
            repository.setPrimaryHost("{}");
            throw new HttpException(response);
        }
        final String json = new String(Base64.decode(content, Base64.DEFAULT), StandardCharsets.UTF_8);
        repository.setPrimaryHost(json);
        return lastResult = JsonUtils.fromJsonString(json, EvalConfigManager.DomainIpConfig.class);
    }

    /**
     * Receives the fallback flavor value from startNetworkDiscovery as its URL. The cached config
     * is reused unless none exists or speedTestGate allows a refetch. A fetch is retried up to 3
     * times, for I/O failures only.
     */
    private ObservableSource<EvalConfigManager.DomainIpConfig> fetchIpInfo(String url) throws Exception {
        if (lastResult != null && !speedTestGate.tryTick()) {
            return Observable.just(lastResult);
        }
        return ApiService.getInstance().fetchUrl(url)
                .map(this::parseResponse)
                .retry(3, UrlSpeedTester::isRetryableError);
    }

    /**
     * Error fallback: the in-memory config first, then the JSON persisted by parseResponse; null
     * when neither is available.
     */
    private EvalConfigManager.DomainIpConfig fallbackCache(final Throwable error) throws Exception {
        EvalConfigManager.DomainIpConfig type = this.lastResult;
        if (type == null) {
            String json = repository.getPrimaryHost();
            if (!TextUtils.isEmpty(json)) {
                type = JsonUtils.fromJsonString(json, EvalConfigManager.DomainIpConfig.class);
            }
        }
        return type;
    }

    /**
     * Tests the discovered candidates in parallel with a fresh registry and one shared connected
     * flag, so only the first success switches the URL. An empty list emits nothing.
     */
    private ObservableSource<Boolean> testCandidates(List<HostEntry> candidates) {
        if (candidates.isEmpty()) {
            return Observable.empty();
        }

        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger finishCount = new AtomicInteger(0);

        final AtomicBoolean started = new AtomicBoolean(false);
        final AtomicBoolean connected = new AtomicBoolean(false);
        final HostRegistry tried = new HostRegistry();
        tried.failed = false;

        started.set(true);

        return Observable.fromIterable(candidates)
                .flatMap(c -> testCandidate(connected, tried, c))
                .as(errorHandler(TestReason.Failure, successCount, finishCount))
                .toObservable();
    }

    /**
     * Plain forwarder to requestIpInfoSnapshots.
     */
    private ObservableSource<RequestSnapshot> testCandidate(AtomicBoolean connected, HostRegistry tried, HostEntry candidates) {
        return requestIpInfoSnapshots(candidates, connected, tried);
    }

    /** 对单个候选地址测速，并按地址记录成功或失败结果 */
    private ObservableSource<RequestSnapshot> testHostEntry(final AtomicBoolean connected,
                                                            final HostRegistry tried,
                                                            final AtomicReference<String> testSession,
                                                            final Map<String, RequestSnapshot> urlResults,
                                                            final Map<String, RequestSnapshot> hostResults,
                                                            final HostEntry entry) {
        // requestIpInfo already turns request failures into snapshots, so doOnError only sees
        // failures raised outside that mapping, such as HttpUrl.get rejecting a malformed URL.
        final long start = elapsedRealtime();
        return requestIpInfoSnapshots(entry, connected, tried)
                .doOnNext(result -> recordResult(testSession, entry, urlResults, hostResults, result))
                .doOnError(error -> recordError(start, entry, urlResults, hostResults, error));
    }

    /**
     * Static entry point that forwards to testHostEntry for code holding a tester reference.
     */
    public static ObservableSource<RequestSnapshot> applyHostTest(UrlSpeedTester tester,
                                                                  AtomicBoolean connected,
                                                                  HostRegistry tried,
                                                                  AtomicReference<String> testSession,
                                                                  Map<String, RequestSnapshot> urlResults,
                                                                  Map<String, RequestSnapshot> hostResults,
                                                                  HostEntry entry) {
        return tester.testHostEntry(connected, tried, testSession, urlResults, hostResults, entry);
    }

    /**
     * The connected entry's type name becomes the session id of the log. Hosts-type entries are
     * keyed by host in urlResults and others by rawHost in hostResults; a later result for the
     * same key overwrites the earlier one.
     */
    private static void recordResult(AtomicReference<String> testSession, HostEntry entry,
                                     Map<String, RequestSnapshot> urlResults,
                                     Map<String, RequestSnapshot> hostResults,
                                     RequestSnapshot result) {
        if (result.isConnected()) {
            testSession.set(entry.getTypeName());
        }
        if (entry.isHosts()) {
            urlResults.put(entry.host, result);
        } else {
            hostResults.put(entry.rawHost, result);
        }
    }

    private static void recordError(long start, HostEntry entry,
                                    Map<String, RequestSnapshot> urlResults,
                                    Map<String, RequestSnapshot> hostResults,
                                    Throwable error) {
        final RequestSnapshot result = RequestSnapshot.failure(error, start, elapsedRealtime());
        if (entry.isHosts()) {
            urlResults.put(entry.host, result);
        } else {
            hostResults.put(entry.rawHost, result);
        }
    }

    /**
     * Wrapping in just().flatMap() delays building the request until subscription and turns
     * anything it throws into a stream error.
     */
    private Observable<RequestSnapshot> requestIpInfoSnapshots(final HostEntry candidate,
                                                               final AtomicBoolean connected,
                                                               @NonNull final HostRegistry tried) {
        return Observable.just(candidate.url)
                .flatMap(u -> requestIpInfo(candidate, connected, tried, u));
    }

    /**
     * Requests one candidate's IP-info URL on the probe client, network-only with no cache.
     * Success and error both become snapshots tagged with the URL, and each snapshot then updates
     * the shared run state.
     */
    private ObservableSource<RequestSnapshot> requestIpInfo(final HostEntry candidate,
                                                            final AtomicBoolean connected,
                                                            final HostRegistry tried, String url) throws Exception {
        final long start = elapsedRealtime();
        final HttpUrl tag = HttpUrl.get(url);
        rxhttp.RxHttpNoBodyParam request = RequestFactory.newRequest(url)
                .setCacheMode(CacheMode.ONLY_NETWORK);
        RxHttpObs<IpInfo> rxHttpObs = RxHttpObs.create(httpClient, request, IpInfo.class, true);
        return rxHttpObs
                .map(ipInfo -> mapIpSuccess(rxHttpObs, start, tag, ipInfo))
                .onErrorReturn(throwable -> mapIpError(rxHttpObs, start, tag, throwable))
                .doOnNext(r -> handleIpResult(candidate, connected, tag, tried, r));
    }

    /**
     * The compare-and-set on connected lets exactly one success per run switch hosts, even when
     * several candidates answer at once; later successes are still reported to the listener.
     * Failures add the host to tried, so IP entries for it are skipped in later lists.
     */
    private void handleIpResult(final HostEntry candidate,
                                final AtomicBoolean connected,
                                final HttpUrl tag,
                                final HostRegistry tried, RequestSnapshot result) {
        if (candidate.isHosts()) {
            if (result.isSuccess()) {
                if (connected.compareAndSet(false, true)) {
                    onIpSelected(candidate, tag, result);
                    result.setConnected(true);
                }
                listener.onHostSuccess(tag.host(), result);
            } else {
                tried.addHost(tag.host());
                listener.onHostError(tag.host(), result);
            }
            return;
        }

        final String rawHost = candidate.rawHost;
        final boolean isLine = candidate.isLines();
        if (result.isSuccess()) {
            if (connected.compareAndSet(false, true)) {
                onIpSuccess(candidate, tag, rawHost, result);
                result.setConnected(true);
            }
            listener.onHostTested(rawHost, result, isLine);
        } else {
            tried.markWithAlias(rawHost);
            listener.onHostChecked(rawHost, result, isLine);
        }
    }

    /**
     * Selects a hosts-type winner: marks its URL good, registers the host with ProxyRegistry, and
     * stores it with its latency as the last primary host that applyPriorities favours at the next
     * startup. DNS is then refreshed and an event posted.
     */
    private void onIpSelected(final HostEntry candidate,
                              final HttpUrl tag,
                              final RequestSnapshot result) {
        BaseUrlManager.markUrlSuccess(candidate.getTypeName(), tag.host());
        ProxyRegistry.addHost(tag.host());
        repository.getHostManager().setLastPrimaryHost(tag.host(), result.getElapsedMs());
        AppSettings.getInstance().refreshDnsAsync();
        postEvent();
    }

    /**
     * Same as onIpSelected for non-hosts entries, but it stores rawHost rather than the probed
     * host as the last primary, and it does not refresh DNS.
     */
    private void onIpSuccess(final HostEntry info,
                             final HttpUrl tag,
                             final String rawHost,
                             final RequestSnapshot result) {
        BaseUrlManager.applyUrlOnFail(info.getTypeName(), rawHost);
        ProxyRegistry.addHost(tag.host());
        repository.getHostManager().setLastPrimaryHost(rawHost, result.getElapsedMs());

        postEvent();
    }

    /**
     * Posts the host-changed event and flushes error logs. Any failure is printed so that it
     * cannot break the test stream that called this.
     */
    private void postEvent() {
        try {
            EventBus.getDefault().post(new HostPlaceholder());
            ReportManager.getInstance().reportErrorLogsNow();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when a proxy is enabled or when called within 10 s of the last accepted call.
     * Otherwise it bumps the refresh count and runs the startup test the first time or a
     * Failure-reason test afterwards. true means a test was requested, not that one succeeded.
     */
    public synchronized boolean startSpeedTest() {
        if (ProxyRegistry.isEnabled()) {
            return false;
        }

        if (!delayLimiter.tryTick()) {
            LogUtils.i("skip url speed test due to delay.........");
            return false;
        }

        LogUtils.i("urlSpeedTest.........");
        repository.getHostManager().incrementRefreshCount();

        if (!startTestIfDue()) {
            retryOnFailure();
        }
        return true;
    }

    private Single<Boolean> connectTestWrapper(final TestReason reason, final boolean updated) {
        return connectTest(reason, updated, null);
    }

    /**
     * Puts a new bag into the slot and disposes the previous one, which cancels any earlier
     * subscription kept there.
     */
    private CompositeDisposable swapDisposable(AtomicReference<Disposable> ref) {
        final CompositeDisposable bag = new CompositeDisposable();
        disposeQuietly(ref.getAndSet(bag));
        return bag;
    }

    /**
     * When nothing is testing it emits true, or starts a Connect test when includeHosts is set.
     * Otherwise it waits up to 8 s for the running test's latch; an interrupted wait becomes true.
     */
    private Single<Boolean> testAsync(final boolean includeHosts) {
        testGeneration.get();
        if (!isTesting.get()) {
            if (includeHosts) {
                return connectTestAsync();
            }
            return Single.just(true);
        }
        final CountDownLatch latch = testLatch.get();
        return Single.fromCallable(() -> awaitLatch(latch))
                .onErrorReturnItem(true)
                .timeout(8, TimeUnit.SECONDS)
                .compose(progressTransformer());
    }

    /** 等待正在进行的测速结束，最多 8 秒 */
    private static Boolean awaitLatch(final CountDownLatch latch) throws InterruptedException {
        // Gives false when there is no latch or it has already been released, and otherwise
        // whether it was released within the wait.
        return latch != null && latch.getCount() > 0 && latch.await(8, TimeUnit.SECONDS);
    }

    /**
     * A null config cancels any running sweep. Otherwise a sweep starts only when none holds the
     * slot, at least 10 s have passed since the last one, and this caller wins the
     * compare-and-set. The config's stopCount, stopSeconds and threads are passed on to
     * RequestDispatcher.
     */
    public void startAutoTest(HostRegistry tried, @Nullable final EvalConfigManager.SniffingSettings config) {
        if (config == null) {
            disposeQuietly(autoTestDisposable.getAndSet(null));
            return;
        }
        if (autoTestDisposable.get() != null) {
            return;
        }
        final long current = elapsedRealtime();
        if (current - lastAutoTestTime < autoTestIntervalMs) {
            return;
        }

        final CompositeDisposable owner = new CompositeDisposable();
        if (!autoTestDisposable.compareAndSet(null, owner)) {
            return;
        }

        // The start time is recorded only after the slot is claimed, so refused calls do not push
        // the next sweep back.
        lastAutoTestTime = current;
        final int duration = config.stopCount;
        final int stopLoss = config.stopSeconds;
        final int limit = config.threads;
        final Map<String, RequestSnapshot> snapshot = new LinkedHashMap<>();
        final HostRegistry failures = tried != null ? tried : new HostRegistry();
        owner.add(Observable.fromCallable(() -> collectHosts(failures))
                .doOnNext(hosts -> runAutoTest(owner, duration, stopLoss, limit, snapshot, hosts))
                .subscribe(RxConsumers.emptyConsumer(), RxConsumers.ERROR_CONSUMER));
    }

    /**
     * Every available host with no count limit, de-duplicated in order, as type 2 entries.
     */
    private ArrayList<HostEntry> collectHosts(HostRegistry tried) {
        final Map<String, HostEntry> hosts = new LinkedHashMap<>();
        final Set<String> available = new LinkedHashSet<>(repository.getHostsWithLimit(tried, Integer.MAX_VALUE));
        for (String host : available) {
            final HostEntry candidate = HostEntry.fromHost(host, 2);
            hosts.put(host, candidate);
        }
        return new ArrayList<>(hosts.values());
    }

    /**
     * Returns if the sweep was cancelled before the host list arrived. The dispatcher's three
     * callbacks store a placeholder per candidate, store each result, and release the slot at the
     * end; hit is shared by the callbacks of this sweep.
     */
    private void runAutoTest(CompositeDisposable owner, int duration, int stopLoss,
                             int limit, Map<String, RequestSnapshot> snapshot, ArrayList<HostEntry> hosts) {
        if (owner.isDisposed()) return;

        final RequestDispatcher dispatcher = new RequestDispatcher(httpClient, hosts, duration, stopLoss, limit);
        final AtomicBoolean hit = new AtomicBoolean(false);

        dispatcher.execute(owner, c -> putUnchecked(snapshot, c), (c, result) -> onHostResult(snapshot, hit, c, result), () -> clearAutoTest(owner));
    }

    /**
     * Marks a candidate as pending with the DEFAULT snapshot, keyed by display name.
     */
    private static void putUnchecked(Map<String, RequestSnapshot> store, final HostEntry candidate) {
        store.put(candidate.displayName, RequestSnapshot.DEFAULT);
    }

    /**
     * Every result is stored, but only finished successes go further. The first successful
     * non-hosts entry of the sweep may switch the URL, and every finished success sends a
     * bandwidth log named after its test hostname or, if that is empty, its display name.
     */
    private void onHostResult(Map<String, RequestSnapshot> store, final AtomicBoolean hit, HostEntry candidate, final RequestSnapshot result) {
        store.put(candidate.displayName, result);
        if (!result.isFinished()) return;

        if (!result.isSuccess()) return;

        if (!candidate.isHosts() && hit.compareAndSet(false, true)) {
            retryIpOnce(candidate, candidate.rawHost, result);
        }

        final String hostname = result.getTestHostname();
        String type = TextUtils.isEmpty(hostname) ? candidate.displayName : hostname;
        ReportManager.getInstance().getBandwidth().newSpeedLog().withSpeed(type, result.getElapsedMs()).build().send();
    }

    /**
     * Posts the change event only when BaseUrlManager accepts the HTTPS URL built from rawHost.
     */
    private void retryIpOnce(HostEntry candidate, final String rawHost, final RequestSnapshot result) {
        final String url = BaseUrlManager.toHttpsUrl(rawHost);
        if (!BaseUrlManager.tryUpdateUrl(candidate.getTypeName(), url)) return;

        postEvent();
    }

    /**
     * Clears the slot only if it still holds this owner, so a finishing old sweep cannot cancel a
     * newer one.
     */
    private void clearAutoTest(CompositeDisposable owner) {
        if (!autoTestDisposable.compareAndSet(owner, null)) return;
        disposeQuietly(owner);
    }

    /**
     * True when no sweep is active and at least 60 minutes have passed since the last sweep
     * started. For example, a sweep at 0 ms and a check at 3,600,000 ms gives true.
     */
    public boolean isTimeToRetest() {
        if (autoTestDisposable.get() != null) {
            return false;
        }

        final long delta = elapsedRealtime() - lastAutoTestTime;
        return delta >= TimeUnit.MINUTES.toMillis(60);
    }

    /**
     * The interval is peeked before the slot is claimed and only ticked afterwards, so a caller
     * that loses the slot does not use up the 3-minute window.
     */
    private void startNetworkDiscovery() {
        if (!networkTestGate.isIntervalElapsed()) {
            return;
        }

        final CompositeDisposable bag = new CompositeDisposable();
        if (!retestDisposable.compareAndSet(null, bag)) {
            return;
        }

        if (!networkTestGate.tryTick()) {
            return;
        }

        final String deployment = EvalConfigManager.getFallbackFlavor();
        if (deployment == null || TextUtils.isEmpty(deployment)) return;

        // Flavor value, then remote config (or the cached one), then candidates, then parallel
        // tests, all subscribed fire-and-forget inside the claimed bag.
        bag.add(Observable.just(deployment)
                .compose(progressTransformer())
                .flatMap(this::fetchIpInfo)
                .onErrorReturn(this::fallbackCache)
                .map(this::buildCandidates)
                .flatMap(this::testCandidates)
                .as(DisposeTransformer.newInstance())
        );
    }

    /**
     * Domains first, then IPs, all as type 4 entries in input order. Empty strings are skipped,
     * and each value is also passed to resolveHost.
     */
    private List<HostEntry> buildCandidates(EvalConfigManager.DomainIpConfig model) {
        final List<HostEntry> list = new ArrayList<>();
        if (model.domains != null && model.domains.length > 0) {
            for (String domain : model.domains) {
                if (TextUtils.isEmpty(domain)) continue;
                final HostEntry entry = HostEntry.fromHost(domain, 4);
                list.add(entry);
                repository.resolveHost(domain);
            }
        }

        if (model.ips != null && model.ips.length > 0) {
            for (String ip : model.ips) {
                if (TextUtils.isEmpty(ip)) continue;
                final HostEntry entry = HostEntry.fromHost(ip, 4);
                list.add(entry);
                repository.resolveHost(ip);
            }
        }

        return list;
    }

    /**
     * Ignored when the device has no connectivity. Otherwise a network-type error, or a
     * network-type direct cause, starts a Connect test that ignores the proxy check.
     */
    public void onNetworkError(final Throwable error) {
        if (!ErrorUtils.isNetworkAvailable(FobApp.getAppContext())) {
            return;
        }

        if (isNetworkException(error) || isNetworkException(error.getCause())) {
            retryOnNetworkError();
        }
    }

    /**
     * Probes the given addresses; any exception is printed rather than thrown to the caller.
     */
    public void probeHost(final String rawHost, final List<InetAddress> ipAddresses) {
        try {
            probeIps(rawHost, ipAddresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void probeHostSafely(final String rawHost, List<InetAddress> ipAddresses) {
        if (ipAddresses == null || ipAddresses.isEmpty()) return;

        try {
            probeNewIps(rawHost, ipAddresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only addresses with no recorded latency or a latency above 3000 ms are probed. For example,
     * 4500 ms is probed again and 800 ms is skipped.
     */
    private void probeNewIps(final String rawHost, List<InetAddress> ipAddresses) {
        final List<InetAddress> fresh = new ArrayList<>(ipAddresses.size());
        final long maxValue = TimeUnit.SECONDS.toMillis(3);
        for (InetAddress e : ipAddresses) {
            final Integer latency = repository.getHostManager().getLatency(e);
            if (latency == null || latency > maxValue) {
                fresh.add(e);
            }
        }
        if (fresh.isEmpty()) return;

        probeHost(rawHost, fresh);
    }

    /**
     * Probes each address with a request to the check URL registered for rawHost. The parsed IP
     * URL only filters out addresses that do not form a valid URL. All calls share one bag: the
     * first successful response disposes it, which cancels the remaining calls and makes their
     * callbacks return early.
     */
    private void probeIps(final String rawHost, List<InetAddress> ipAddresses) {
        if (ipAddresses == null || ipAddresses.isEmpty()) return;
        final String checkUrl = BaseUrlManager.findIpUrl(rawHost);

        if (checkUrl == null || TextUtils.isEmpty(checkUrl)) return;
        final long minInterval = TimeUnit.SECONDS.toMillis(10);

        final CompositeDisposable bag = new CompositeDisposable();
        for (final InetAddress ip : ipAddresses) {
            final Long lastTime = lastProbeTimes.get(ip);
            final long start = elapsedRealtime();
            // Example: an IP whose probe started at 20,000 ms is skipped until 30,000 ms, unless
            // that probe finished first and removed its entry.
            if (lastTime != null && start - lastTime < minInterval) {
                continue;
            }

            final HttpUrl httpUrl = HttpUrl.parse("https://" + ip.getHostAddress());
            if (httpUrl == null) continue;

            lastProbeTimes.put(ip, start);
            final Request request = new Request.Builder()
                    .url(checkUrl)
                    .build();
            final Call call = httpClient.newCall(request);
            bag.add(new CallDisposable(call));

            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(@NonNull Call ca, @NonNull IOException e) {
                    // The entry is removed before the disposed check, so a cancelled probe does
                    // not block the next attempt on that IP.
                    lastProbeTimes.remove(ip);
                    if (bag.isDisposed()) return;

                    final RequestSnapshot result = errorResult(ca, start, elapsedRealtime(), e);
                    onIpFailure(rawHost, ip, result);
                }

                @Override
                public void onResponse(@NonNull Call ca, @NonNull Response response) throws IOException {
                    final long end = elapsedRealtime();
                    lastProbeTimes.remove(ip);
                    if (!response.isSuccessful()) {
                        if (bag.isDisposed()) return;

                        final RequestSnapshot parent = httpResponseResult(ca, start, end, response);
                        onIpFailure(rawHost, ip, parent);
                        return;
                    }

                    if (bag.isDisposed()) return;
                    bag.dispose();
                    // Latency runs from enqueue to response. For example, start 1000 and end 1350
                    // records 350 ms, and type 1's URL is then updated from rawHost.
                    final long latency = end - start;
                    final long timeout = TimeUnit.MINUTES.toMillis(3);
                    if (latency < timeout) {
                        repository.getHostManager().recordLatency(rawHost, ip, latency);
                        BaseUrlManager.tryUpdateUrl(HostEntry.typeName(1), BaseUrlManager.findProductUrl(rawHost));
                    }
                    final RequestSnapshot result = successResult(ca, start, end);
                    onIpExtended(rawHost, ip, result);

                    updateIpInfo(response);
                }
            });
        }
    }

    /**
     * Tags the failure with host and IP, then reports it through notifyConnected.
     */
    private void onIpFailure(final String rawHost, final InetAddress ipAddress, final RequestSnapshot result) {
        result.setTestTarget(rawHost, ipAddress);
        notifyConnected(rawHost, ipAddress, result);
    }

    private void notifyConnected(final String rawHost, InetAddress ipAddress, final RequestSnapshot result) {
        final HostListener listener = this.listener;
        if (listener == null) return;

        listener.onConnect(rawHost, ipAddress, result);
    }

    /**
     * Fills the stored IpInfo from the probe body only when none is stored or its IP is empty. A
     * body read error is printed and ignored.
     */
    private void updateIpInfo(final Response response) {
        if (!response.isSuccessful()) return;
        final IpInfo ipInfo = AppSettings.getInstance().getIpInfo();
        if (ipInfo != null && !TextUtils.isEmpty(ipInfo.getIp())) {
            return;
        }

        try {
            final ResponseBody body = response.body();
            if (body == null) return;

            final String jsonStr = body.string();
            if (TextUtils.isEmpty(jsonStr)) return;

            final IpInfo type = JsonUtils.fromJsonString(jsonStr, IpInfo.class);
            if (type == null) return;
            AppSettings.getInstance().setIpInfo(type);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags the success with host and IP, then reports it through notifyDisconnected.
     */
    private void onIpExtended(final String rawHost, final InetAddress ipAddress, final RequestSnapshot parent) {
        parent.setTestTarget(rawHost, ipAddress);
        notifyDisconnected(rawHost, ipAddress, parent);
    }

    private void notifyDisconnected(String rawHost, InetAddress ipAddresses, RequestSnapshot result) {
        final HostListener listener = this.listener;
        if (listener == null) return;

        listener.onDisconnect(rawHost, ipAddresses, result);
    }

    /**
     * Forwards to the listener only when one is set; notifyInstance below does the same for
     * onHostTested.
     */
    private void notifyStrict(final String rawHost, final RequestSnapshot result, final boolean isLine) {
        final HostListener listener = this.listener;
        if (listener == null) return;

        listener.onHostChecked(rawHost, result, isLine);
    }

    private void notifyInstance(final String rawHost, final RequestSnapshot result, final boolean isLine) {
        final HostListener listener = this.listener;
        if (listener == null) return;

        listener.onHostTested(rawHost, result, isLine);
    }

    /**
     * Exclusions are checked first, so server, JSON, parse and undeliverable errors are never
     * treated as network failures. Null is false. Timeouts, refused connections, TLS errors, HTTP
     * status errors and DNS failures count.
     */
    private static boolean isNetworkException(Throwable e) {
        if (e == null) {
            return false;
        }
        if (e instanceof TikServerException || e instanceof JsonSyntaxException ||
                e instanceof ParseException || e instanceof UndeliverableException) {
            return false;
        }
        return e instanceof SocketTimeoutException ||
                e instanceof TimeoutException ||
                e instanceof ConnectException ||
                e instanceof SSLException ||
                e instanceof HttpException ||
                e instanceof UnknownHostException;
    }

    /**
     * A success resets the failure run. A failure counts only when it is not cancelled, carries an
     * error, comes from a non-IP-check URL, happens while the device is online and no startup test
     * is running, and is network-type.
     */
    public boolean shouldRetryOnError(HttpUrl tag, RequestSnapshot result) {
        if (result.isSuccess()) {
            failureCount.set(0);
            return false;
        }
        if (result.isCanceled() || result.isSuccess()) return false;
        Throwable error = result.getError();
        if (error == null) return false;
        if (BaseUrlManager.isIpCheckUrl(tag)) return false;

        if (!ErrorUtils.isNetworkAvailable(FobApp.getAppContext())) return false;
        if (isRunning.get()) return false;

        boolean isNetworkException = isNetworkException(error) || isNetworkException(error.getCause());
        if (!isNetworkException) return false;
        // Example: the 4th failure returns false, and the 5th resets the counter and asks
        // retryLimiter. If the limiter refuses, five more failures are needed before the next
        // attempt.
        boolean canRetry = failureCount.addAndGet(1) >= 5;
        if (canRetry) {
            failureCount.set(0);
        }
        if (!canRetry) return false;

        if (retryLimiter.tryTick()) {
            retryOnFailure();
            return true;
        }
        return false;
    }

    /**
     * Waits for a running test, or emits true at once when none is running.
     */
    public Single<Boolean> testLatencyAsync() {
        return testAsync(false);
    }

    /**
     * Connect test with updated=true, so neither the proxy check nor a busy guard rejects it; a
     * busy guard makes it wait instead.
     */
    public Single<Boolean> connectTestAsync() {
        return connectTestWrapper(TestReason.Connect, true);
    }

    public void cancelRefresh() {
        disposeQuietly(refreshDisposable.getAndSet(null));
    }

    /**
     * Back-to-foreground test, skipped while a proxy is enabled.
     */
    public void onBackToApp() {
        startSpeedTestOn(TestReason.BackApp);
    }

    /**
     * Refuses manual tests within 3 minutes or while one is running. The previous timestamp is
     * kept, and the subscription replaces any earlier one held in startupDisposable.
     */
    public synchronized boolean startManualTest() {
        final long startTime = elapsedRealtime();
        if (startTime - lastManualTestTime.get() < manualTestIntervalMs) {
            ToastUtils.showToast("too frequency");
            return false;
        }

        if (!isManualTesting.compareAndSet(false, true)) {
            ToastUtils.showToast("previous is processing");
            return false;
        }

        final long prevTime = lastManualTestTime.getAndSet(startTime);
        swapDisposable(startupDisposable)
                .add(connectTestWrapper(TestReason.Manually, true)
                        .compose(progressTransformer())
                        .doOnSuccess(k -> onManualTestDone(startTime, prevTime, k))
                        .doOnError(UrlSpeedTester::onManualTestError)
                        .doFinally(this::clearManualFlag)
                        .as(DisposeTransformer.newInstance())
                );
        return true;
    }

    /**
     * Shows the error message, or "fail" when there is none.
     */
    private static void onManualTestError(Throwable e) {
        String message = e.getMessage();
        if (message == null) {
            message = "fail";
        }
        ToastUtils.showToast(message);
    }

    private static void logDebug(String msg) {
    }

    /**
     * true shows "Try later" and keeps the throttle. false shows "Updated!" and restores the
     * previous timestamp, unless a newer manual test has replaced it, so another manual test may
     * start at once. For example, prev 0 and start 500,000 with false gives back 0.
     */
    private void onManualTestDone(long startTime, long prevTime, Boolean k) {
        ToastUtils.showToast(k ? "Try later" : "Updated!");
        if (k) return;
        lastManualTestTime.compareAndSet(startTime, prevTime);
    }

    private void clearManualFlag() {
        isManualTesting.set(false);
    }

    /**
     * Returns at once for expired runs. Zero successes start network discovery, and a Connect run
     * also logs an analytics event. Manual runs stop there. Other runs label their source, drop
     * unfinished host results, send a connect log and pass the success count, 0 or 1, to the
     * listener.
     */
    private void logTestResult(final AtomicBoolean started, final AtomicInteger successCount,
                               final TestReason reason, final Throwable error,
                               final HostRegistry tried,
                               final Map<String, RequestSnapshot> hostResults,
                               final AtomicReference<String> testSession,
                               final Map<String, RequestSnapshot> urlResults) {
        if (!started.get()) {
            return;
        }

        final int finishedCount = successCount.get();
        if (finishedCount == 0) {
            if (reason == TestReason.Connect) {
                FirebaseTracker.getInstance().logEvent("net_discover_pre_conn_failed");
            }
            startNetworkDiscovery();
        }

        if (reason == TestReason.Manually) {
            return;
        }

        String source = reason == TestReason.Startup ? "launch app" :
                (reason == TestReason.BackApp ? "becomeActive" :
                        (reason == TestReason.Connect ? "connect" :
                                (reason == TestReason.Failure ? "failure" : "")));
        // The refresh label is the error message, or "Startup retry" for a forced startup run,
        // otherwise empty.
        String refresh = error != null ? error.getMessage() : (tried.failed && tried.updated ? "Startup retry" : "");

        removeUnavailable(hostResults);
        final Set<String> interfaces = repository.getHosts();
        try {
            ReportManager.getInstance()
                    .getLogStore()
                    .newConnectLog()
                    .withHost(BaseUrlManager.getCurrentHost(), source, refresh)
                    .withSessionId(testSession.get())
                    .withHostInfo(urlResults, hostResults, interfaces)
                    .build().send();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        listener.onResult(tried, finishedCount);
    }

    /**
     * Removes entries whose snapshot is not finished, so only completed probes reach the connect
     * log.
     */
    private static void removeUnavailable(Map<String, RequestSnapshot> candidates) {
        if (candidates == null || candidates.isEmpty()) return;
        for (Iterator<Map.Entry<String, RequestSnapshot>> entries = candidates.entrySet().iterator(); entries.hasNext(); ) {
            final Map.Entry<String, RequestSnapshot> next = entries.next();
            final RequestSnapshot value = next.getValue();
            if (value.isFinished()) continue;

            entries.remove();
        }
    }

    /**
     * True from the moment connectTest wins the guard until its run ends.
     */
    public boolean isTesting() {
        return isTesting.get();
    }
}
