/*
 * Runs line reachability probes and a check of the network after a connection is made.
 * startTestGroup creates one probe per line on a shared pool, plus a UDP probe when the line has a
 * port for it. Probe results arrive as AvailableEvent over EventBus; this singleton counts them
 * per group on the main thread to fire the group's finish listener, and also forwards each result
 * to GOAvailable. Line ids land in a bad-line list that isBadLine reads, either when the
 * post-connect check fails or when checkLastLineIsBad finds a recently saved recommendation.
 * checkAfterConnected schedules an IP refresh, a report, a DNS probe and an HTTP check through a
 * freshly built client, then hands a Status to the callback.
 */
package com.melnovio.common.line.available;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import androidx.annotation.VisibleForTesting;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.StringUtils;
import app.executor.ExecutorUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.api.entity.ReqConnectionInfo;
import com.melnovio.common.app.entity.IpInfo;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.line.ping.PingTask;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.manager.boot.AppBootstrap;
import com.melnovio.common.connect.vpn.DnsWithTimeout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.RxHttp;

public class TikAvailable {
    /**
     * Volatile so the double-checked lock in get() never hands out a reference to a half-built
     * instance.
     */
    private static volatile TikAvailable singleton = null;
    /**
     * Shared pool on which checkAvailable runs every Available and UdpingAvailable probe.
     */
    @Deprecated
    private ExecutorService availableExecutor;
    /**
     * Probes still running. An entry leaves when its result event reaches onAvailableResult, and
     * cancelAll closes whatever is left. Copy-on-write lets cancelAll iterate while probe threads
     * add entries.
     */
    private List<BaseAvailable> availableList;
    /**
     * Line ids judged bad. The same id can be added more than once, which the contains check in
     * isBadLine does not care about.
     */
    private List<Integer> mBadLines;

    /**
     * Maps a group name to its pending counter and finish listener. While a name is present,
     * another startTestGroup with that name is ignored, until the group finishes or cancelAll
     * clears the map.
     */
    private Map<String, AvailableCallBack> groupMap;

    final String TAG = TikAvailable.class.getSimpleName();

    private static final int KEEP_ALIVE = 30;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Example: 4 processors give a core size of 5 threads and a maximum of 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private OkHttpClient mWsOkHttp;

    /**
     * Delay in ms before the IP refresh and the HTTP check in checkAfterConnected start.
     */
    public static final int CHECK_NET_DELAY = 2000;

    private OkHttpClient mCheckOkHttp;

    /**
     * Preference key under which saveRecommendLine stores the last recommended line as JSON,
     * together with its save time.
     */
    private final String SHARES_KEY_RECOMMEND_TIME = "SHARES_KEY_RECOMMEND_TIME";

    /**
     * One field serves two roles: it holds the start stamp of the DNS check, then the measured
     * duration once the lookup callback runs.
     */
    public long dnsCheckTime = 0;
    /**
     * DNS duration in ms that is reported as dns_duration. It starts at -1, and the lookup
     * callback fills it only while it is -1.
     */
    public long dnsCheckTimeCache = -1;
    /**
     * Outcome of the latest DNS lookup started by checkAfterConnected.
     */
    public boolean isCheckDnsSucceed = false;

    /**
     * The unlocked test skips the lock once the instance exists. The locked test stops two racing
     * callers from each building one, which would register two EventBus subscribers.
     */
    public static TikAvailable get() {
        if (singleton == null) {
            synchronized (TikAvailable.class) {
                if (singleton == null) {
                    singleton = new TikAvailable();
                }
            }
        }
        return singleton;
    }

    private TikAvailable() {
        // Registering here means the single instance receives every AvailableEvent from the moment
        // it is first requested.
        EventBus.getDefault().register(this);
        // The queue is unbounded, so no queued probe is dropped; every probe runs and posts its
        // event.
        LinkedBlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>();
        // Names threads "PingTask #1", "#2" and so on. The atomic counter keeps the numbers unique
        // even when threads are created concurrently.
        ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "PingTask #" + mCount.getAndIncrement());
            }
        };
        // Idle threads above the core size end after KEEP_ALIVE seconds, that is 30 s.
        availableExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
        // Concurrent collections, because probes are added from callers while result events remove
        // them on the main thread.
        groupMap = new ConcurrentHashMap<>();
        availableList = new CopyOnWriteArrayList<>();
        mBadLines = new CopyOnWriteArrayList<>();
    }


    @Deprecated
    public void startAllTest(List<LineInfo> list, PingManager.GroupFinishListener callBack) {
        // Runs all lines as one group named "allLines", so a second call while that group is
        // pending is ignored.
        startTestGroup("allLines", list, callBack);
    }

    /**
     * ping集合 并回调
     */
    @Deprecated
    public void startTestGroup(@NonNull String groupName, List<LineInfo> list, PingManager.GroupFinishListener callBack) {
        // Each early return here and below skips the listener entirely, so a caller waiting on
        // onFinish gets no call.
        if (ConnectManager.getInstance().isVpnPrepared()) {
            LogUtils.w(TAG, "startTestGroup but is Connected");
            return;
        }
        if (ListUtils.isEmpty(list)) {
            LogUtils.w(TAG, "startTestGroup but Lines is empty groupName = " + groupName);
            return;
        }

        // Rejects a group name that is still pending, so two runs never share one counter.
        if (groupMap.get(groupName) != null) {
            LogUtils.w(TAG, String.format("startTestGroup same groupName %s not finish ", groupName));
            return;
        }
        LogUtils.i(TAG, String.format("startTestGroup groupName %s ping size = %d ", groupName, list.size()));
        // The counter starts at the list size, and removeGroup decrements it for each result event
        // of this group. Example: with 3 lines, three events count it down 2, 1, 0, and the third
        // fires onFinish and drops the group.
        AvailableCallBack availableCallBack = new AvailableCallBack(list, callBack, list.size());
        groupMap.put(groupName, availableCallBack);
        // GOAvailable learns the line set before any probe is submitted.
        GOAvailable.Companion.getShared().onTestStart(list);
        List<LineInfo> checkedLines = new ArrayList<>();
        // Lines without a test cache are submitted first and cached ones afterward, so on the
        // shared queue fresh measurements get threads before repeats.
        for (LineInfo lineInfo : list) {
            if (!lineInfo.hasTestCache) {
                checkAvailable(groupName, lineInfo);
            } else {
                checkedLines.add(lineInfo);
            }
        }
        for (LineInfo lineInfo : checkedLines) {
            checkAvailable(groupName, lineInfo);
        }
    }

    @Deprecated
    private void checkAvailable(@NonNull String groupName, LineInfo info) {
        // One TCP-style probe per line, tracked in availableList so cancelAll can close it.
        Available available = new Available(info, groupName,availableExecutor);
        available.connect();
        availableList.add(available);

        // A second, UDP probe is created only when udpingPort is positive; a zero or negative port
        // skips it.
        if (info.udpingPort > 0) {
            UdpingAvailable udpingAvailable = new UdpingAvailable(info, groupName,availableExecutor);
            udpingAvailable.connect();
            availableList.add(udpingAvailable);
        }
    }

    /**
     * Overwrites any earlier record, so only the latest recommended line and its wall-clock save
     * time are kept.
     */
    public void saveRecommendLine(int lineId) {
        LogUtils.i("recommend");
        PrefsUtils.putGlobalValue(SHARES_KEY_RECOMMEND_TIME,
                JsonUtils.toJson(new RecommendLine(lineId, System.currentTimeMillis())));
    }


    /**
     * 上次保存的推荐线路若在5分钟内 则加入坏线路
     */
    public void checkLastLineIsBad() {
        RecommendLine recommendLine = JsonUtils.fromJsonString((String) PrefsUtils.getGlobalValue(SHARES_KEY_RECOMMEND_TIME, ""), RecommendLine.class);
        // When no record comes back, nothing is marked.
        if (recommendLine != null) {
            LogUtils.i("last recommendLine ip is => " + recommendLine.lineId);
            // Five minutes is 300000 ms. Example: a line saved at time t and checked at t+120000
            // gives 120000 < 300000, so it is added; checked at t+300000 it is not.
            if (System.currentTimeMillis() - recommendLine.time < 1000 * 60 * 5) {
                mBadLines.add(recommendLine.lineId);
                LogUtils.w("add  " + recommendLine.lineId + " to bad lines");
            }
        }
    }

    @VisibleForTesting
    protected OkHttpClient createNewOkHttpClient() {
        // Every timeout and the DNS lookup limit come from http_check_timeout in ms, divided down
        // to whole seconds, so 4500 becomes 4. Automatic retry on connection failure is off, so
        // getMaxResponse alone decides how often a request is repeated.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(AppSettings.getInstance().getAppInfo().http_check_timeout / 1000, TimeUnit.SECONDS)
                .readTimeout(AppSettings.getInstance().getAppInfo().http_check_timeout / 1000, TimeUnit.SECONDS)
                .writeTimeout(AppSettings.getInstance().getAppInfo().http_check_timeout / 1000, TimeUnit.SECONDS)
                .dns(new DnsWithTimeout(
                        AppSettings.getInstance().getAppInfo().http_check_timeout / 1000
                )).retryOnConnectionFailure(false);

        //未开启gts时 检测走本地 socks 代理
        if (Build.VERSION.SDK_INT >= 24) {
            // When the API level is below 24, or GTS is connected, no proxy is set and requests
            // take the client's default route.
            if (!ConnectManager.getInstance().isGtsConnected()) {
                LogUtils.i("support vpn");
                builder.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", AppSettings.getInstance().getVpnLocalPort())));
            }
        }

        OkHttpClient tmpOkHttp;

        // The swap is locked so two concurrent callers never both take the same old client.
        synchronized (this) {
            tmpOkHttp = mCheckOkHttp;
            mCheckOkHttp = builder.build();
        }

        if (tmpOkHttp != null) {
            try {
                // evictAll closes only the old client's idle pooled connections; calls already
                // running on it finish on their own.
                tmpOkHttp.connectionPool().evictAll();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // Caps on how many requests this new client's dispatcher runs per host and in total.
        mCheckOkHttp.dispatcher().setMaxRequestsPerHost(10);
        mCheckOkHttp.dispatcher().setMaxRequests(30);
        return mCheckOkHttp;
    }

    /**
     * 带重试的http 请求
     *
     * @param maxRetries    最大请求次数 防止一直卡着线程
     * @param maxDurationMs 最大尝试的毫秒数
     * @return Response
     * @throws IOException
     */
    private Response getMaxResponse(OkHttpClient client, String url,
                                    int maxRetries,
                                    long maxDurationMs) throws IOException {
        // Each failed attempt raises retryCount, and the time limit is checked only after a
        // failure. Example: with maxRetries 3, failures count 1, 2, 3 and the third rethrows, so
        // there are at most three calls. A first attempt that fails after 3.5 s against a 3000 ms
        // limit rethrows at once. Exceptions other than IOException pass straight through.
        long startTime = System.currentTimeMillis();
        int retryCount = 0;

        while (true) {
            try {
                return getResponse(client, url);
            } catch (IOException e) {
                retryCount++;
                if (retryCount >= maxRetries || System.currentTimeMillis() - startTime > maxDurationMs) {
                    throw e;
                }
            }
        }
    }

    private Response getResponse(OkHttpClient client, String url) throws IOException {
        // no-cache forbids answering from a stored response without going back to the server.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .cacheControl(
                        new CacheControl.Builder()
                                .noCache()
                                .build()
                ).build();
        // The call is synchronous and blocks the calling thread until a response arrives or a
        // timeout hits; the Firebase wrapper records its network metrics.
        return FirebasePerfOkHttpClient.execute(client.newCall(request));
    }


    /**
     * Built on first use and reused afterward, with 2 s connect and read timeouts.
     */
    private OkHttpClient getWsOkHttp() {
        if (mWsOkHttp == null) {
            mWsOkHttp = new OkHttpClient.Builder().connectTimeout(2,
                    TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).build();
        }
        return mWsOkHttp;
    }

    /**
     * Runs on the main thread, so the plain counter decrement in removeGroup is serialized even
     * though events come from many probe threads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAvailableResult(AvailableEvent available) {
        removeGroup(available);
        availableList.remove(available.available);
    }

    /**
     * Records each probe's outcome and time on the probe's own thread, so readers of GOAvailable
     * need not wait for the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onAvailableRecord(AvailableEvent available) {
        GOAvailable.Companion.getShared().onTestResult(available.result.lineInfo.id, available.result.success);
    }

    /**
     * Per-group state. size counts the result events still expected and is changed only from
     * onAvailableResult on the main thread.
     */
    private static class AvailableCallBack {
        PingManager.GroupFinishListener callback;
        List<LineInfo> lines;
        int size;

        AvailableCallBack(List<LineInfo> lines, PingManager.GroupFinishListener callback, int size) {
            this.lines = lines;
            this.callback = callback;
            this.size = size;
        }
    }

    /**
     * An event whose group is not in groupMap, as after cancelAll, changes nothing.
     */
    private void removeGroup(AvailableEvent event) {
        AvailableCallBack availableCallBack = groupMap.get(event.groupName);
        if (availableCallBack != null) {
            availableCallBack.size--;
            if (availableCallBack.size == 0) {
                if (availableCallBack.callback != null) {
                    availableCallBack.callback.onFinish();
                }
                groupMap.remove(event.groupName);
            }
        } else {
            groupMap.remove(event.groupName);
        }
    }

    /**
     * Closes every tracked probe and forgets all groups, so pending groups never get onFinish.
     * Results that still arrive afterward find no group in removeGroup.
     */
    public void cancelAll() {
        for (BaseAvailable available : availableList) {
            if (available == null) {
                continue;
            }
            available.close();
        }
        availableList.clear();
        groupMap.clear();
        GOAvailable.Companion.getShared().onTestCanceled();
    }

    /**
     * The probe results as they stand now, without waiting for running groups.
     */
    public ILineQuality getLastTestDirectly() {
        return GOAvailable.Companion.getShared().getTestLinesNow();
    }

    /**
     * The fastest available lines of the TCP test as "id:ms" pairs, best first, at most 5; empty
     * when none is available.
     */
    public String getTcpTestBestGraph() {
        // Sorts the times in ascending order and joins up to five entries. Example: {7:120, 3:45,
        // 9:300} gives "3:45,7:120,9:300".
        Map<Integer, Long> times = GOAvailable.Companion.getShared().getTestLinesNow().getPingTime();
        List<Map.Entry<Integer, Long>> entries = new ArrayList<>(times.entrySet());
        Collections.sort(entries, (a, b) -> Long.compare(a.getValue(), b.getValue()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size() && i < 5; i++) {
            sb.append(i == 0 ? "" : ",").append(entries.get(i).getKey()).append(':').append(entries.get(i).getValue());
        }
        return sb.toString();
    }

    /**
     * Blocks until the DNS-stage task counts the latch down. An interrupt is printed and
     * swallowed, so the caller goes on without waiting.
     */
    private static void safelyAwait(CountDownLatch latch) {
        try {
            latch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断 是否是坏线路 ids
     *
     * @param lineId
     * @return
     */
    public boolean isBadLine(int lineId) {
        return mBadLines.contains(lineId);
    }


    private void testDnsAndHttpBlocking() {
    }

    /**
     * Result of one connectivity check: statusCode stays 0 unless the HTTP check finishes within
     * http_check_timeout, and then becomes 1.
     */
    public static class Status {
        public long checkBeginMs;   // for calculate elapsed
        public long checkHttpElapsedMs; // check http connection elapsed
        public String contentLength;
        public long ttfb;           // time to first byte
        public int statusCode;      // 0: init, 1: success
        public String msg;

        @NonNull
        @Override
        public String toString() {
            return "Status{" +
                    "connectStatus=" + statusCode +
                    ", msg='" + msg + '\'' +
                    ", ttfb=" + ttfb +
                    ", contextLength='" + contentLength + '\'' +
                    '}';
        }

        /**
         * setTestEnd measures from the latest call here, so calling this again restarts the clock.
         */
        public void updateTestBeginTime() {
            checkBeginMs = System.currentTimeMillis();
        }

        public void setTestEnd() {
            checkHttpElapsedMs = System.currentTimeMillis() - checkBeginMs;
        }
    }

    public interface TestCallback {
        void onTestEnd(Status status);
    }

    /**
     * Returns at once after scheduling four delayed tasks: the DNS stage at 1 s, the IP lookup and
     * the HTTP check at 2 s, and a report at 5 s. A latch makes the HTTP task wait for the DNS
     * stage before it reaches the callback.
     */
    public void checkAfterConnected(Supplier<ReqConnectionInfo> _info, TestCallback callback) {
        // The supplier is read once, here. A null is replaced with a fresh object so the lambdas
        // can write fields without null checks. In that case the caller does not see the values.
        AtomicReference<ReqConnectionInfo> reqConnectionInfoRef = new AtomicReference<>(_info.get());

        if (reqConnectionInfoRef.get() == null) {
            reqConnectionInfoRef.set(new ReqConnectionInfo());
        }
        // 这里我们尝试获取下ip
        CompositeDisposable ipDisposables = new CompositeDisposable();
        ExecutorUtils.postDelayed(() -> {
            ipDisposables.add(
                    RxHttp.get("/ip")
                            .setCacheMode(CacheMode.ONLY_NETWORK)
                            .asClass(IpInfo.class)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(bean -> {
                                // A new IP is taken only when the fetched IP and the stored IP are
                                // both non-empty and differ. The subscriber runs on the main
                                // thread because of observeOn.
                                if (bean != null && !StringUtils.isEmpty(bean.getIp())
                                        && !StringUtils.isEmpty(AppSettings.getInstance().getIpInfo().getIp())
                                        && !bean.getIp().equals(AppSettings.getInstance().getIpInfo().getIp())) {
                                    //告诉dns 更新ip
                                    AppBootstrap.getDnsResolver().resolvedIp = bean.getIp();
                                    EventBus.getDefault().post(new ConnectIpEvent(bean.getIp()));
                                }
                            }, error -> {
                                // 获取ip失败 忽略
                            }));
        }, CHECK_NET_DELAY);

        //5s后上报统计
        ExecutorUtils.postDelayed(() -> ReportManager.getInstance().getAdTracker().getSession().build().send(), 5000L);

        // Count 1, released in the finally block of the DNS-stage task, so it opens even when that
        // task throws.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // 大于等于1s后 尝试domain 解析
        ExecutorUtils.postDelayed(() -> {
            long beginDnsMs = System.currentTimeMillis();
            try {
                testDnsAndHttpBlocking();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                countDownLatch.countDown();
            }
        }, 1000L);
        //大于等于2s后进行http 检测
        ExecutorUtils.postDelayed(() -> {
            {
                // The URL comes from app settings. Status starts at 0 with its clock running.
                String httpCheckUrl = AppSettings.getInstance().getAppInfo().connect_check_url;
                Status status = new Status();
                status.statusCode = 0;
                status.updateTestBeginTime();
                try {



                    // With GTS connected, the gateway is pinged on the ping manager's executor.
                    // Its listener runs on its own schedule and can fill the icmp fields after the
                    // callback has already fired.
                    if (ConnectManager.getInstance().isGtsConnected()) {
                        //ping gts 网关 记录延迟和丢包
                        ConnectInfo connectInfo = ConnectManager.getInstance().getConnectInfo();
                        if (connectInfo != null) {
                            String gtsHost = connectInfo.config.gtsConf.gateway;
                            LogUtils.i("gts net  => " + gtsHost);
                            PingTask cnPingTask = new PingTask(gtsHost,
                                    null, "gtsPing", 60, 10, 10.0F, new PingTask.PingListener() {
                                @Override
                                public void onResult(PingBean pingBean) {
                                    LogUtils.i("gtsping ==> " + pingBean);
                                    // A success whose average RTT and loss are both zero is
                                    // discarded. Otherwise the RTT is truncated to int for
                                    // icmp_delay, and the loss is stored as is.
                                    if (pingBean.isSuccess() && !(pingBean.getRttAvg() == 0 && pingBean.getLossRate() == 0)) {
                                        if (ReportManager.getInstance().getAdTracker().isStarted()) {
                                            ReportManager.getInstance().getAdTracker()
                                                    .gtsPing(pingBean.getRttAvg(), pingBean.getLossRate())
                                                    .build().send();
                                        } else {
                                            ReportManager.getInstance().getAdTracker()
                                                    .gtsPing(pingBean.getRttAvg(), pingBean.getLossRate())
                                                    .build().send();
                                        }
                                        reqConnectionInfoRef.get().icmp_delay = (int) pingBean.getRttAvg();
                                        reqConnectionInfoRef.get().icmp_loss = pingBean.getLossRate();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            PingManager.getInstance()
                                    .getExecutor().execute(cnPingTask);
                        }
                    }

                    //dns解析是否ok
                    dnsCheckTime = System.currentTimeMillis();
                    // The lookup is asynchronous: dnsCheckTime holds the start stamp until the
                    // callback turns it into a duration. Example: a start at 10000 and a callback
                    // at 10150 give 150.
                    AppBootstrap.getDnsResolver().resolveDns("www.google.com", ipString -> {
                        if (!StringUtils.isEmpty(ipString)) {
                            isCheckDnsSucceed = true;
                        } else {
                            //缓存失败的 下次尝试
                            dnsCheckTimeCache = -1;
                            isCheckDnsSucceed = false;
                        }
                        dnsCheckTime = System.currentTimeMillis() - dnsCheckTime;
                        // -1 is both the initial value and what a failure sets just above. So the
                        // first result and every failing result store their own duration, while
                        // later successes keep the stored one. Example: a 150 ms success stores
                        // 150, a 90 ms success keeps 150, and a 400 ms failure stores 400.
                        if (dnsCheckTimeCache == -1) {
                            //处理第一次的 。
                            dnsCheckTimeCache = dnsCheckTime;
                        }
                        reqConnectionInfoRef.get().dns_success = isCheckDnsSucceed;
                        reqConnectionInfoRef.get().dns_duration = dnsCheckTimeCache;
                    });

                    // The clock restarts here, so checkHttpElapsedMs covers building the client
                    // and the HTTP attempts, not the GTS ping or the DNS lookup.
                    status.updateTestBeginTime();
                    // 初始化请求对象     发送请求
                    OkHttpClient client = createNewOkHttpClient();
                    // Up to three attempts, with retries allowed for 3000 ms; when they run out,
                    // the IOException lands in the catch below.
                    Response response = getMaxResponse(client, httpCheckUrl, 3, TimeUnit.SECONDS.toMillis(3));
                    LogUtils.i("response = " + response);

                    String contentLength = "";
                    // Content-Length comes from the network response header. When that is absent
                    // or empty, the body is read as text and its character count is used instead,
                    // so "ok" gives "2"; reading consumes the body before close.
                    if (response.networkResponse() != null) {
                        contentLength = response.networkResponse().header("Content-Length");
                    }
                    if (TextUtils.isEmpty(contentLength) && response.body() != null) {
                        contentLength = String.valueOf(response.body().string().length());
                    }
                    // Time to first byte comes from OkHttp's send and receive stamps: a request
                    // sent at 1000 and received at 1180 gives 180 ms.
                    long ttfb = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                    response.close();
                    LogUtils.i("connect google success");

                    status.setTestEnd();
                    status.ttfb = ttfb;
                    status.contentLength = contentLength;

                    reqConnectionInfoRef.get().http_duration = status.checkHttpElapsedMs;

                    // Waits for the DNS stage, so the callback never runs before it.
                    safelyAwait(countDownLatch);
                    if (callback != null) {
                        // Both values are in ms. Example: 3200 elapsed against a 5000 timeout sets
                        // statusCode 1 and calls back; 6000 elapsed leaves statusCode 0 and sets
                        // msg.
                        if (status.checkHttpElapsedMs <= AppSettings.getInstance().getAppInfo().http_check_timeout) {
                            status.statusCode = 1;
                            callback.onTestEnd(status);
                        } else {
                            status.msg = "httpcheck succeed but more than httpCheckTime";
                        }
                    }
                } catch (Exception e) {
                    // Any failure lands here, including exhausted retries and a throw from the GTS
                    // or DNS steps. It marks the connected line bad, overwrites the DNS fields
                    // with false and -1, and still reports to the callback with statusCode 0 once
                    // the latch opens.
                    LogUtils.w("checkNet Exception error = > " + e);

                    if (ConnectManager.getInstance().getConnectInfo() != null) {
                        int lineId = ConnectManager.getInstance().getConnectInfo().lineID;
                        LogUtils.w("add bad line id = > " + lineId);
                        mBadLines.add(lineId);
                    }

                    reqConnectionInfoRef.get().dns_success = false;
                    reqConnectionInfoRef.get().dns_duration = -1;
                    status.setTestEnd();
                    status.msg = e.getMessage();
                    reqConnectionInfoRef.get().http_duration = status.checkHttpElapsedMs;
                    safelyAwait(countDownLatch);
                    if (callback != null) {
                        callback.onTestEnd(status);
                    }
                } finally {
                    LogUtils.i("check available finally set GtsBypass");
                    ConnectManager.getInstance().isVpnPrepared();
                }
            }
        }, CHECK_NET_DELAY);
    }
}
