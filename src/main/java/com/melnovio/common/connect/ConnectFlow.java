/*
 * Builds the RxJava chain that turns a chosen region into a connection result, logging each stage
 * into a ConnectLog as '>'-separated tags. connect picks a first source by region kind and by
 * isUserExpiredNow, and waits up to eight seconds on the HTTP holder's logout signal before
 * subscribing. When the first source fails and ConnectAttempt still allows it, connect falls back
 * to a per-line retry loop. That loop picks lines by availability class and excludes lines that
 * failed with non-network errors, also blocking them in AvailableLineCache for later picks. Each
 * result is then checked for a usable proto config, with a connectFree fallback when none is
 * present.
 */
package com.melnovio.common.connect;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.StringUtils;
import com.melnovio.common.api.HttpClientHolder;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.overwrite.OverwriteHelper;
import com.melnovio.common.report.ReportManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import error.ErrorInfo;

import account.SessionManager;

public class ConnectFlow {

    /**
     * Manual retry number of the latest retry loop. Each connect resets it to 0, and
     * pickManualLine sets it before every line attempt. One value is shared by all concurrent
     * connects; volatile makes writes from Rx threads visible to getRetryCount callers.
     */
    private static volatile int retryCount;

    /**
     * A fresh ConnectAttempt holds the retry budget and log for this call only.
     * selectConnectSource runs right away, inside this call, so its log tags and the
     * isUserExpiredNow check reflect the moment connect is called. doFinally runs
     * OverwriteHelper.handle once the chain completes, errors or is disposed.
     */
    public static Observable<ConnectResponse> connect(@NonNull RegionList.Region region, boolean multiAllowed, ConnectLog connectLog) {
        retryCount = 0;
        // request_multi_count is clamped to at least 1, so 0 or -2 both give 1 and multiConnect
        // never asks for zero connections.
        int maxAttempts = Math.max(1, AppSettings.getInstance().getAppInfo().request_multi_count);
        final ConnectAttempt attempt = new ConnectAttempt(region, multiAllowed, connectLog, maxAttempts);
        attempt.addLog("begin");
        // An auto region logs "auto", any other region its regionId, and LineManager.isAutoRegion
        // appends "(rw)". Region 12, when not flagged by isAutoRegion, starts the log as
        // "begin>12>".
        String idName = region.isAuto() ? "auto" : String.valueOf(region.regionId);
        if (LineManager.isAutoRegion(region)) idName += "(rw)";
        attempt.addLog(idName);
        // Order matters here. retryOnFailure catches only errors from the first source, and
        // handleResult comes after it, so results produced by the retry loop are validated too.
        return selectConnectSource(attempt)
                // 增加重连
                .onErrorResumeNext((Throwable error) -> retryOnFailure(attempt, error))
                .flatMap(rawResp -> handleResult(attempt, rawResp))
                .doFinally(OverwriteHelper::handle);
    }

    /**
     * Every emitted response, including one from the final fallback, appends "end", and a failure
     * appends "err". An invalid config therefore ends the log with
     * "invalid>final_conf_fallback>end>".
     */
    private static ObservableSource<ConnectResponse> handleResult(ConnectAttempt attempt, ConnectResponse rawResp) throws Exception {
        return validateInfo(attempt, rawResp).doOnNext((info) -> {
            logEnd(attempt, info);
        }).doOnError((err) -> {
            logError(attempt, err);
        });
    }

    /**
     * For auto regions, isUserExpiredNow true leads to confConnect with retryConnConf as its
     * fallback, and false leads to freeConnect with retryAfterNativeFailure. These inner fallbacks
     * run before the outer retryOnFailure sees any error. A non-auto region has no inner fallback,
     * so its first error goes straight to retryOnFailure.
     */
    private static Observable<ConnectResponse> selectConnectSource(ConnectAttempt attempt) {
        if (attempt.region.isAuto()) {
            TikAvailable.get().checkLastLineIsBad();

            // 是不是到期会员
            boolean expiredNow = SessionManager.getInstance().isUserExpiredNow();
            if (expiredNow) {
                return applyTimeout(confConnect(attempt))
                        .onErrorResumeNext((Throwable error) -> retryWithConnConf(attempt, error));
            } else {
                return applyTimeout(freeConnect(attempt)).onErrorResumeNext((Throwable error) -> {
                    return retryAfterNativeFailure(attempt, error);
                });
            }
        } else {
            return applyTimeout(regionConnect(attempt));
        }
    }

    /**
     * Subscribing to source waits until the holder's logout signal resolves. That wait is cut at 8
     * seconds, and a timeout or error becomes FALSE, so the connection proceeds either way. The
     * 8-second limit covers only this wait, not the connection. Connection errors are passed to
     * the holder's reportError and still propagate.
     */
    @NonNull
    private static Observable<ConnectResponse> applyTimeout(@NonNull Observable<ConnectResponse> source) {
        HttpClientHolder holder = HttpClientHolder.getInstance(FobApp.getAppContext());
        return holder.observeLogout()
                .timeout(8L, TimeUnit.SECONDS)
                .onErrorReturnItem(Boolean.FALSE)
                .flatMapObservable(resp -> {
                    return unwrapObservable(source, resp);
                })
                .doOnError(ConnectFlow::reportError);
    }

    private static void reportError(Throwable err) throws Exception {
        HttpClientHolder holder = HttpClientHolder.getInstance(FobApp.getAppContext());
        holder.reportError(err);
    }

    /**
     * The Boolean from the logout wait is ignored; TRUE and FALSE return the same source.
     */
    private static ObservableSource<ConnectResponse> unwrapObservable(Observable<ConnectResponse> source, Boolean bb) throws Exception {
        return source;
    }

    /**
     * Lines come from LineManager's per-region list, or from region.lines when that list is null
     * or empty. If both are empty the result is 0.
     */
    public static int pickLine(RegionList.Region region, Set<Integer> blocked) {
        int regionId = region.regionId;
        List lines = LineManager.getInstance().getLinesForRegion(regionId);
        if (lines == null || lines.isEmpty()) {
            lines = region.lines;
        }
        if (lines == null || lines.isEmpty()) {
            return 0;
        } else if (lines.size() == 1) {
            return ((LineInfo) lines.get(0)).id;
        }

        Map<Integer, Long> latencyMap = new HashMap<>();
        List<Integer> good = new ArrayList<Integer>();
        List<Integer> bad = new ArrayList<Integer>();
        List<Integer> blackList = new ArrayList<Integer>();

        GOAvailable goAvailable = GOAvailable.Companion.getShared();

        ILineQuality testLines = goAvailable.getTestLinesNow();

        for (LineInfo line : (List<LineInfo>) lines) {
            // Lines with isFree false are considered only while isUserExpiredNow returns true;
            // otherwise they are skipped entirely.
            if (!line.isFree && !SessionManager.getInstance().isUserExpiredNow()) {
                continue;
            }

            int lineId = line.id;
            Long pingTime = testLines.getPingTime(lineId);
            // A missing or non-positive ping is stored as Integer.MAX_VALUE, so unmeasured lines
            // sort after every measured one.
            if (pingTime != null && pingTime > 0) {
                latencyMap.put(lineId, pingTime);
            } else {
                latencyMap.put(lineId, 2147483647L);
            }

            // Each line lands in exactly one class, checked in this order: blocked by
            // AvailableLineCache, then present in the available set, else bad. A blocked line
            // stays in blackList even if it is also available.
            if (AvailableLineCache.getInstance().isBlocked(lineId)) {
                blackList.add(lineId);
            } else if (testLines.getAllAvailableLine().contains(lineId)) {
                good.add(lineId);
            } else {
                bad.add(lineId);
            }
        }

        Comparator<Integer> sortByPing = (o1, o2) -> {
            Long ping1 = latencyMap.get(o1);
            Long ping2 = latencyMap.get(o2);

            return Long.compare(ping1, ping2);
        };

        if (!good.isEmpty()) {
            Collections.sort(good, sortByPing);
        }

        if (!bad.isEmpty()) {
            Collections.sort(bad, sortByPing);
        }

        if (!blackList.isEmpty()) {
            Collections.sort(blackList, sortByPing);
        }

        final Random random = new Random();

        // Classes are offered in priority order good, bad, blackList. A line in blocked is
        // returned only when every candidate is in blocked, and 0 results only when all lines were
        // skipped.
        Integer value = pickRandomLine(blocked, random, good, bad, blackList);
        return value != null ? value : 0;
    }

    /**
     * pickManualLine passes its autoRegion flag as the first argument. False draws only from
     * region through pickLine. True pools the lines of every non-auto region in LineManager's list
     * and ignores region, which is null in that case.
     */
    public static int pickLineFromRegions(boolean multiAllowed, RegionList.Region region, Set<Integer> blocked) {
        if (!multiAllowed) {
            return pickLine(region, blocked);
        } else {
            // 从所有非自动区域的线路中挑选
            Map<Integer, Long> latencyMap = new HashMap<>();
            List<Integer> good = new ArrayList<Integer>();
            List<Integer> bad = new ArrayList<Integer>();
            List<Integer> blackList = new ArrayList<Integer>();

            ILineQuality testLines = GOAvailable.Companion.getShared().getTestLinesNow();

            // Filtering and classification match pickLine, but there is no single-line shortcut,
            // and only each region's own lines field is read.
            for (RegionList.Region item : LineManager.getInstance().getRegionList()) {
                if (item.isAuto()) {
                    continue;
                }
                CopyOnWriteArrayList<LineInfo> itemLines = item.lines;
                if (itemLines == null || itemLines.isEmpty()) {
                    continue;
                }
                for (LineInfo line : item.lines) {
                    if (!line.isFree && !SessionManager.getInstance().isUserExpiredNow()) {
                        continue;
                    }

                    int lineId = line.id;
                    Long pingTime = testLines.getPingTime(lineId);
                    if (pingTime != null && pingTime > 0) {
                        latencyMap.put(lineId, pingTime);
                    } else {
                        latencyMap.put(lineId, 2147483647L);
                    }

                    if (AvailableLineCache.getInstance().isBlocked(lineId)) {
                        blackList.add(lineId);
                    } else if (testLines.getAllAvailableLine().contains(lineId)) {
                        good.add(lineId);
                    } else {
                        bad.add(lineId);
                    }
                }
            }

            Comparator<Integer> sortByPing = (o1, o2) -> {
                Long ping1 = latencyMap.get(o1);
                Long ping2 = latencyMap.get(o2);

                return Long.compare(ping1, ping2);
            };

            if (!good.isEmpty()) {
                Collections.sort(good, sortByPing);
            }

            if (!bad.isEmpty()) {
                Collections.sort(bad, sortByPing);
            }

            if (!blackList.isEmpty()) {
                Collections.sort(blackList, sortByPing);
            }

            Integer value = pickRandomLine(blocked, new Random(), good, bad, blackList);
            return value != null ? value : 0;
        }
    }

    /**
     * True only when the VPN mode is auto, ss or trojan, isFree is true and
     * experiment_clash_for_single is set. An exception while reading the settings counts as false.
     */
    public static boolean isSingleClashExperiment(boolean isFree) {
        boolean isRouteProto = isRoutableProto();
        if (!isRouteProto) return false;
        if (isFree) {
            try {
                if (AppSettings.getSharedAppInfo().experiment_clash_for_single) return true;
            } catch (Exception ignored) {}
            return false;
        } else {
            return false;
        }
    }

    /**
     * The loop starts its counter at 1. Auto regions pass a null region so lines are pooled from
     * all regions; manual regions pass themselves.
     */
    private static Observable<ConnectResponse> retryOnError(ConnectAttempt attempt) {
        RegionList.Region region = attempt.region;
        return connectWithRetry(attempt,
                region.isAuto(),
                region.isAuto() ? null : region, 1);
    }

    /**
     * Fallback after confConnect fails: the error counts toward the attempt's budget and is
     * reported, then connectBestLine is tried once.
     */
    private static ObservableSource<ConnectResponse> retryWithConnConf(ConnectAttempt attempt, Throwable throwable) throws Exception {
        // 首次失败上报
        attempt.recordError(throwable);
        ErrorInfo errorInfo = new ErrorInfo(throwable);
        ReportManager.getInstance().getAdTracker().reportConnectError(errorInfo.getErrorMsg());

        return retryConnConf(attempt);
    }

    /**
     * Fallback after freeConnect fails: LineManager's line results are cleared first, then the
     * error is reported and connectFree is tried with autoRegion true.
     */
    private static ObservableSource<ConnectResponse> retryAfterNativeFailure(ConnectAttempt attempt, Throwable throwable) throws Exception {
        attempt.recordError(throwable);
        ErrorInfo errorInfo = new ErrorInfo(throwable);
        LineManager.getInstance().clearLineResults();

        ReportManager.getInstance().getAdTracker().reportConnectError(errorInfo.getErrorMsg());

        return freeConnectRetry(attempt);
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static ConnectLog newLog() {
        return new ConnectLog();
    }

    /**
     * Order matters: gts and ws are checked first, so info reporting both ws and ss returns false.
     */
    public static boolean isSecureProto(@NonNull ConnectInfo info) {
        if (info.isGts()) {
            return false;
        }
        if (info.isWs()) {
            return false;
        }
        if (info.isSs()) {
            return true;
        }
        if (info.isTrojan()) {
            return true;
        }
        return false;
    }

    /**
     * True when smartunConfig is null or the literal "null", and config is either null or holds
     * none of the four proto confs.
     */
    @Deprecated
    public static boolean hasNoProtoConfig(ConnectInfo connectInfo) {
        String smartunConfig = connectInfo.smartunConfig;
        if (smartunConfig == null
                || !StringUtils.isEmpty(smartunConfig) && "null".equals(connectInfo.smartunConfig)) {
            ConnectInfo.Config config = connectInfo.config;
            if (config == null) return true;

            if (config.ssConf == null
                    && config.sswConf == null
                    && config.gtsConf == null
                    && config.trojanConf == null) {
                return true;
            }
        }

        return false;
    }

    private static void logError(ConnectAttempt attempt, Throwable throwable) throws Exception {
        attempt.addLog("err");
    }

    private static void logEnd(ConnectAttempt attempt, ConnectResponse result) throws Exception {
        attempt.addLog("end");
    }

    /**
     * Path for isUserExpiredNow false. multiConnect is tried first, and connectDefault is used
     * only when it returns null.
     */
    private static Observable<ConnectResponse> freeConnect(ConnectAttempt attempt) {
        attempt.addLog("conf_free");

        // 多连接
        Observable<ConnectResponse> multi = multiConnect(attempt);
        if (multi != null) {
            return multi;
        }

        return ConnectManager.getInstance().connectDefault(attempt.region).compose(PassThrough.passThrough());
    }

    private static Observable<ConnectResponse> freeConnectRetry(ConnectAttempt attempt) {
        attempt.addLog("conf_free_retry");
        return connectRegion(attempt.region, true);
    }

    /**
     * Like freeConnect, but its single-connection call targets LineManager's auto region or
     * default instead of attempt.region.
     */
    private static Observable<ConnectResponse> confConnect(ConnectAttempt attempt) {
        attempt.addLog("conf_conn");

        // 多连接
        Observable<ConnectResponse> multi = multiConnect(attempt);
        if (multi != null) {
            return multi;
        }

        return ConnectManager.getInstance().connectBest(LineManager.getInstance().getAutoRegionOrDefault()).compose(PassThrough.passThrough());
    }

    private static Observable<ConnectResponse> retryConnConf(ConnectAttempt attempt) {
        attempt.addLog("conf_conn_retry");
        return ConnectManager.getInstance().connectBestLine(LineManager.getInstance().getAutoRegionOrDefault(), true).compose(PassThrough.passThrough());
    }

    private static Observable<ConnectResponse> regionConnect(ConnectAttempt attempt) {
        attempt.addLog("conf_region");

        // 多连接
        Observable<ConnectResponse> multi = multiConnect(attempt);
        if (multi != null) {
            return multi;
        }

        return ConnectManager.getInstance().connectRegion(attempt.region).compose(PassThrough.passThrough());
    }

    /**
     * hasMore, retryCount and exclude are created once per loop and shared by every resubscription
     * that retry triggers, so each pass sees the lines excluded earlier. Observable.just re-emits
     * the same attempt, so pickManualLine runs again from scratch on every pass.
     */
    private static Observable<ConnectResponse> connectWithRetry(ConnectAttempt attempt,
                                                                      boolean autoRegion,
                                                                      RegionList.Region region,
                                                                      int retryCount_) {
        AtomicBoolean hasMore = new AtomicBoolean(true);
        AtomicInteger retryCount = new AtomicInteger(retryCount_);
        Set<Integer> exclude = new HashSet<>();
        return Observable.just(attempt)
                // 先执行连接
                .flatMap(connectAttempt -> {
                    return pickManualLine(autoRegion, region, exclude, hasMore, attempt, retryCount, connectAttempt);
                })
                .retry(error -> {
                    return shouldRetry(hasMore, retryCount, attempt, error);
                });
    }

    /**
     * Retries while lines remain, the counter is below 3 and canRetry allows it. addAndGet is
     * there for its increment; its result is positive here. Starting at 1, the passes log
     * manual_1, manual_2 and manual_3, then 3 < 3 fails and the last error propagates.
     */
    private static boolean shouldRetry(AtomicBoolean hasMore, AtomicInteger retryCount, ConnectAttempt attempt, Throwable throwable) throws Exception {
        return hasMore.get() && retryCount.get() < 3 && attempt.canRetry() && retryCount.addAndGet(1) > 0;
    }

    /**
     * attempt_ and attempt are the same instance, since the loop emits the attempt it was given.
     */
    private static ObservableSource<ConnectResponse> pickManualLine(boolean autoRegion, RegionList.Region region, Set<Integer> exclude, AtomicBoolean hasMore, ConnectAttempt attempt_, AtomicInteger retryCount, ConnectAttempt attempt) throws Exception {
        final int manualLine = pickLineFromRegions(autoRegion, region, exclude);
        // A manual region with no pickable line ends the loop and switches to connectRegionForced.
        if (manualLine == 0 && !autoRegion) {
            hasMore.set(false);
            return regionConnectRetry(attempt_);
        }
        // This publishes the loop's counter through the static field for getRetryCount.
        ConnectFlow.retryCount = retryCount.get();

        attempt_.addLog("manual_" + retryCount.get());
        attempt_.addLog(String.valueOf(manualLine));

        // pickRandomLine returns an excluded line only when every candidate is excluded, meaning
        // all lines have failed with non-network errors. The loop then stops and re-emits the last
        // line error, or a generic one if none was recorded.
        if (exclude.contains(manualLine)) {
            attempt_.addLog("reject(repeat)");
            hasMore.set(false);
            if (attempt_.lastError == null) return Observable.error(new Exception("repeat picks"));
            return Observable.error(attempt_.lastError);
        }

        // The failure is recorded here, before retry decides whether to resubscribe, so the next
        // pick already sees the updated exclude set.
        return connectLine(manualLine).doOnError(err -> {
            recordLineFailure(manualLine, exclude, attempt_, retryCount, err);
        });
    }

    /**
     * Only non-network errors exclude the line, both here and in AvailableLineCache for later
     * picks, so a timeout leaves the line eligible on the next pass. Every error sets lastError
     * and goes to recordError, which counts only network errors.
     */
    private static void recordLineFailure(int manualLine, Set<Integer> exclude, ConnectAttempt attempt, AtomicInteger retryCount, Throwable err) throws Exception {
        if (!isNetworkError(err)) {
            // 下次过滤
            AvailableLineCache.getInstance().blockId(manualLine);
            exclude.add(manualLine);
        }
        attempt.lastError = err;
        attempt.recordError(err);
        ReportManager.getInstance().getAdTracker().reportManualRetry(retryCount.get());
    }

    /**
     * instanceof also matches subclasses, but only the throwable itself is checked, not its cause,
     * so a wrapped timeout counts as non-network.
     */
    private static boolean isNetworkError(Throwable throwable) {
        if (throwable instanceof UnknownHostException
                || throwable instanceof SocketTimeoutException
                || throwable instanceof TimeoutException
                || throwable instanceof ConnectException
                || throwable instanceof SSLHandshakeException) {
            return true;
        } else {
            return false;
        }
    }

    private static Observable<ConnectResponse> regionConnectRetry(ConnectAttempt attempt) {
        attempt.addLog("conf_region_retry");
        return ConnectManager.getInstance().connectRegionForced(attempt.region).compose(PassThrough.passThrough());
    }

    public static Observable<ConnectResponse> connectRegion(RegionList.Region region, boolean autoRegion) {
        return ConnectManager.getInstance().connectFree(region, autoRegion).compose(PassThrough.passThrough());
    }

    public static Observable<ConnectResponse> connectLine(int lineId) {
        return ConnectManager.getInstance().connectLine(lineId).compose(PassThrough.passThrough());
    }

    /**
     * Multi-connect needs the multiAllowed argument, the experiment_always_conn_multi flag and a
     * routable VPN mode. Otherwise this returns null and each caller falls back to its
     * single-connection call.
     */
    private static Observable<ConnectResponse> multiConnect(ConnectAttempt attempt) {
        if (isMultiConnEnabled(attempt.multiAllowed) && isRoutableProto()) {
            attempt.addLog("redir_multi");

            int count = Math.max(1, attempt.maxAttempts);

            return ConnectManager.getInstance().connectMultiple(attempt.region, count).compose(PassThrough.passThrough());
        } else {
            return null;
        }
    }

    /**
     * A settings read that throws counts as disabled.
     */
    private static boolean isMultiConnEnabled(boolean multiAllowed) {
        if (multiAllowed) {
            try {
                if (AppSettings.getInstance().getAppInfo().experiment_always_conn_multi) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Outer fallback: the first source's error counts toward the budget. The retry loop runs if
     * canRetry allows; otherwise the error passes through unchanged.
     */
    private static ObservableSource<ConnectResponse> retryOnFailure(ConnectAttempt attempt, Throwable error) throws Exception {
        attempt.recordError(error);
        if (attempt.canRetry()) {
            return retryOnError(attempt);
        }
        return Observable.error(error);
    }

    /**
     * Only ConnectInfo results are checked; other ConnectResponse types pass through. A
     * ConnectInfo is accepted with a usable smartunConfig or any proto conf. Otherwise it is
     * replaced by the final fallback, whose result is not checked again.
     */
    private static Observable<ConnectResponse> validateInfo(ConnectAttempt attempt, ConnectResponse rawResp) {
        if (!(rawResp instanceof ConnectInfo)) {
            return Observable.just(rawResp);
        }

        ConnectInfo info = (ConnectInfo) rawResp;
        if (hasSmartunConfig(info)) {
            return Observable.just(info);
        }
        if (hasAnyProtoConf(info)) {
            return Observable.just(info);
        }

        attempt.addLog("invalid");
        return finalConfFallback(attempt);
    }

    /**
     * Rejects null, the empty string and the literal string "null".
     */
    private static boolean hasSmartunConfig(ConnectInfo info) {
        if (info.smartunConfig == null) return false;
        if (StringUtils.isEmpty(info.smartunConfig)) return false;
        if ("null".equals(info.smartunConfig)) return false;
        return true;
    }

    private static boolean hasAnyProtoConf(ConnectInfo info) {
        ConnectInfo.Config config = info.config;
        if (config == null) return false;
        if (config.ssConf != null) return true;
        if (config.sswConf != null) return true;
        if (config.gtsConf != null) return true;
        if (config.trojanConf != null) return true;
        return false;
    }

    private static boolean isRoutableProto() {
        if (LineManager.getInstance().getVpnMode() == ConnectInfo.Proto.auto
                || LineManager.getInstance().getVpnMode() == ConnectInfo.Proto.ss
                || LineManager.getInstance().getVpnMode() == ConnectInfo.Proto.trojan) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An auto region retries itself, while a manual region is swapped for LineManager's default
     * region. Either way connectFree runs with autoRegion true.
     */
    private static Observable<ConnectResponse> finalConfFallback(ConnectAttempt attempt) {
        attempt.addLog("final_conf_fallback");
        // 这里要区分 自动和手动
        RegionList.Region region = attempt.region;
        if (!region.isAuto()) {
            region = LineManager.getInstance().getDefaultRegion();
        }
        return connectRegion(region, true);
    }

    /**
     * Draws from the lists in argument order and returns the first line not in blocked. Example:
     * blocked {5,7} with lists [5,7] and [9] sets aside both 5 and 7, then returns 9. Without [9],
     * one of 5 or 7 is chosen at random from the set-aside lines. Returns null only when every
     * list is null or empty. Lists with more than one element lose each element drawn.
     */
    @SafeVarargs
    private static <T> T pickRandomLine(Set<T> blocked, Random random, List<T>... good) {
        List<T> values = new ArrayList<T>();
        for (List<T> lines : good) {
            if (lines == null || lines.isEmpty()) continue;

            if (lines.size() == 1) {
                T value = lines.get(0);
                // 有且只有一个可用
                if (!blocked.contains(value)) {
                    return value;
                } else {
                    values.add(value);
                }
                continue;
            }

            // random
            while (!lines.isEmpty()) {
                // Removing each draw keeps a line from being drawn twice from one list.
                // values.contains skips lines already set aside from an earlier list.
                int stopIndex = random.nextInt(lines.size());
                T stopLine = lines.remove(stopIndex);
                if (!blocked.contains(stopLine) && !values.contains(stopLine)) {
                    return stopLine;
                } else {
                    // 黑名单补
                    values.add(stopLine);
                }
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return values.get(0);
        } else {
            return values.get(random.nextInt(values.size()));
        }
    }

    /**
     * Each stage tag is followed by '>'. Only newLog creates an instance, and append2 is private,
     * so appending happens only within ConnectFlow, here through ConnectAttempt.addLog.
     */
    public static class ConnectLog {
        private final StringBuilder builder = new StringBuilder();

        private ConnectLog() {
        }

        private void append2(String log) {
            builder.append(log).append('>');
        }

        public String getText() {
            return builder.toString();
        }
    }

    /**
     * Per-call state for one connect: the region, the log, the multi-connect settings and the
     * network-error budget that canRetry checks.
     */
    private static class ConnectAttempt {
        private final long retryWindowMillis;
        private final boolean multiAllowed;
        @NonNull
        private final RegionList.Region region;
        private final ConnectLog log;
        public final int maxAttempts;

        /**
         * Only network errors are counted, and the count is never reset, so the 20-second window
         * runs from the first network error.
         */
        private int errorCount = 0;
        private long firstErrorTime = 0L;
        public ConnectResponse pendingResult;
        public Throwable lastError;

        public ConnectAttempt(@NonNull RegionList.Region region,
                              boolean multiAllowed,
                              ConnectLog log,
                              int maxAttempts) {
            this.retryWindowMillis = TimeUnit.SECONDS.toMillis(20);
            this.region = region;
            this.multiAllowed = multiAllowed;
            this.maxAttempts = maxAttempts;
            this.log = log != null ? log : newLog();
        }

        public void recordError(Throwable throwable) {
            if (isNetworkError(throwable)) {
                if (errorCount == 0) {
                    firstErrorTime = System.currentTimeMillis();
                }
                errorCount++;
            }
        }

        public void addLog(String message) {
            log.append2(message);
        }

        // 网络错误少于3次，或距第一次网络错误已超过重试窗口
        public boolean canRetry() {
            // Three network errors within 5 seconds give errorCount 3 and an elapsed 5000 that is
            // not above 20000, so this returns false. It turns true again once more than 20
            // seconds have passed since the first error.
            return errorCount < 3 || (System.currentTimeMillis() - firstErrorTime) > retryWindowMillis;
        }
    }

    /**
     * Identity transformer used with compose to widen an Observable of any ConnectResponse subtype
     * to Observable<ConnectResponse>, by mapping each item to itself.
     */
    private static class PassThrough<T extends R, R> implements ObservableTransformer<T, R>, Function<T, R> {

        public static <T extends R, R> PassThrough<T, R> passThrough() {
            return (PassThrough<T, R>) (PassThrough) INSTANCE;
        }

        /**
         * One shared instance serves every type pair through an unchecked cast, since apply
         * returns its input and never creates an R.
         */
        public static PassThrough<Object, Object> INSTANCE = new PassThrough<>();

        @Override
        public R apply(T t) throws Exception {
            return t;
        }

        @Override
        public ObservableSource<R> apply(Observable<T> upstream) {
            return upstream.map(this);
        }
    }
}
