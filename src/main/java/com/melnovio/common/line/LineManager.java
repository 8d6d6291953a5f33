/*
 * Holds one shared line state for the app: the region list, lines grouped by region, the selected
 * region and the latest test result of each line. Line data comes from ApiService (the
 * CountryLinesV2 call when mode is 2, the CountryRegionLines call otherwise) and passes through
 * handleCountryLines or handleCountries into applyCountryLines or applyCountries. Those rebuild
 * the caches with a fresh LineCollector, copy earlier test results onto the new lines and refill
 * the auto and fallback regions, after which testSoon and testAvailable start tests. Ping, probe
 * and availability results return through applyPingResult, applyUdpingResult and setAvailable into
 * lineResults. The selection is stored per user id as JSON and restored when the singleton is
 * built.
 */
package com.melnovio.common.line;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.connect.vpn.ProxyRegistry;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.CountryLinesV2;
import com.melnovio.common.line.entity.CountryRegionLines;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.entity.LineResult;
import com.melnovio.common.line.entity.RegionList;
import com.melnovio.common.line.ping.PingBean;
import com.melnovio.common.line.ping.PingManager;
import com.melnovio.common.observer.StatusObserver;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import account.SessionManager;

/**
 * 线路全局状态管理
 * ──────────────────────────────────────────────
 * + 选中区域 / 测试结果 / 线路数据
 * 单例即可
 */
public class LineManager {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built object once another
     * thread has published it.
     */
    private static volatile LineManager instance;
    
    private final String selectCategoryKey = "KEY_SELECT_CATEGORY";
    private final String vpnModeKey = "KEY_SELECT_VPN_MODE";
    public final String connectTimeKey = "KEY_CONNECT_TIME";

    /**
     * Power value given only to autoRegion; isAutoRegion tests for it and findEquivalentRegion
     * matches on power, so a stored auto selection maps back to this in-memory instance.
     */
    public static final int AUTO_REGION_POWER = 1001;
    public static final int MODE_NONE = 0;
    /** 模式 2 使用 CountryLinesV2 接口，其余使用 CountryRegionLines 接口 */
    private static volatile int mode = 1;
    /**
     * Static and volatile so setFilter on any thread is seen by matchesFilter, which reads it once
     * into a local so the null check and the call use the same filter.
     */
    private static volatile RegionFilter filter;

    /** 缓存的测试结果：lineId -> LineResult */
    private final ConcurrentHashMap<Integer, LineResult> lineResults = new ConcurrentHashMap<>();
    /** 地区 -> 线路缓存：regionId -> lines */
    private final ConcurrentHashMap<Integer, List<LineInfo>> linesByRegion = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of the last availability pass; testAvailable and testDefaultRegion
     * both read and update it, so a call to one also delays the other.
     */
    private long lastTestTime = 0;

    // === 分类缓存 ===
    private final Set<Integer> freeLineIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Filled by classifyLine and moveToPaid; classifyLine only adds, so an id classified free and
     * later paid is held in both sets.
     */
    private final Set<Integer> paidLineIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Sum of line counts of the named, non-empty regions in the last applied response; regions
     * that collectRegions skipped add nothing.
     */
    public int lineCount = 0;
    /**
     * elapsedRealtime of the last test trigger that was actually published; 0 means none yet,
     * which testIfIdle relies on.
     */
    private final AtomicLong lastPingTime = new AtomicLong(0);
    /**
     * The composite of the trigger now scheduled; startTest swaps in a new one and disposes the
     * old one, so at most one trigger is pending.
     */
    private final AtomicReference<Disposable> pendingTest = new AtomicReference<>();
    @NonNull
    private final RegionList.Region autoRegion;
    @NonNull
    private final RegionList.Region fallbackRegion;
    /**
     * Insertion order is auto first, then fallback; findEquivalentRegion and getBestLine walk them
     * in that order.
     */
    private final Set<RegionList.Region> regions;
    /**
     * Starts as an empty copy-on-write list and is later replaced as a whole by each apply call,
     * so readers iterate either the old list or the new one.
     */
    private List<RegionList.Region> regionList;
    /**
     * Written only inside synchronized (this) blocks; null means nothing is selected.
     */
    private RegionList.Region selectedRegion;

    private List<CountryRegionLines.Country> countries;
    /**
     * Set only by applyCountryLines; applyCountries resets it to null.
     */
    private CountryLinesV2 lastCountryLines;

    /**
     * Builds the two built-in regions, then restores the last selection saved for the current
     * user.
     */
    private LineManager() {
        this.autoRegion = RegionList.Region.createAutoRegion();
        this.autoRegion.power = AUTO_REGION_POWER;
        this.fallbackRegion = RegionList.Region.createAutoRegion();

        this.regions = new LinkedHashSet<>(Arrays.asList(autoRegion,fallbackRegion));
        this.regionList = new CopyOnWriteArrayList<>();
        try {
            // The key joins the user id the same way saveSelectedRegion does, so each account
            // keeps its own selection.
            String key = "history_region_v2" +  SessionManager.getInstance().getUserId();
            String value = (String) PrefsUtils.getGlobalValue(key, "");
            RegionList.Region region = JsonUtils.fromJsonString(value, RegionList.Region.class);
            if (region != null) {
                // A stored auto region is a copy from JSON, so it is mapped by power back to
                // autoRegion or fallbackRegion; other regions are kept as read.
                selectedRegion = region.isAuto() ? findEquivalentRegion(region) : region;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing leaves selectedRegion null.
            LogUtils.e("get selectRegion error => "+e);
        }
    }
    /**
     * Changes the region's own list instead of assigning a new one, so lists handed out earlier,
     * such as by getAutoLines, show the new lines; null input leaves the list empty.
     */
    private void replaceLines(@NonNull RegionList.Region region,
                                @Nullable List<LineInfo> lines) {
        region.lines.clear();
        if (lines != null) {
            region.lines.addAll(lines);
        }
    }

    private static Object identity(Object obj) throws Exception {
        return obj;
    }

    /**
     * Used to widen the typed response streams to Observable<Object> in getLinesObservable.
     */
    private static <T> Function<T, Object> identityMapper() {
        return t -> identity(t);
    }

    /**
     * Throttled trigger: publishes TRUE on the status subject only when more than delayTime ms
     * have passed since the last one. With delayTime 3000, a last trigger at 10000 and now at
     * 12000, the gap of 2000 is not greater than 3000, so nothing is sent and false is returned.
     */
    private Boolean publishTestTrigger(long delayTime) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if(now - lastPingTime.get() > delayTime){
            lastPingTime.set(now);
            StatusObserver.instance.get().getStatusSubject().onNext(Boolean.TRUE);
            return true;
        }else {
            return false;
        }
    }

    /**
     * compareAndSet clears the slot only if it still holds this composite, so a newer one
     * installed by a later startTest survives.
     */
    private void clearPending(CompositeDisposable composite) throws Exception {
        pendingTest.compareAndSet(composite, null);
    }

    /**
     * Does nothing while ProxyRegistry reports enabled; otherwise the previous pending trigger is
     * disposed before the new one runs on the io scheduler.
     */
    private void startTest(long delayTime) {
        if(ProxyRegistry.isEnabled()){
            return;
        }
        CompositeDisposable composite = new CompositeDisposable();
        // getAndSet installs the new composite and hands back the old one in one step, so two
        // concurrent callers cannot both keep theirs.
        Disposable prev = pendingTest.getAndSet(composite);
        if(prev != null){
            try {
                prev.dispose();
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }
        Disposable disposable =
                Observable.fromCallable(() -> publishTestTrigger(delayTime))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .doFinally(() -> clearPending(composite))
                        .subscribe();
        composite.add(disposable);
    }

    /**
     * Cheap check that avoids building a stream when the last trigger is recent;
     * publishTestTrigger checks the gap again when it runs, since time passes in between.
     */
    private void testIfStale(long delayTime) {
        long now = SystemClock.elapsedRealtime();
        if(now - lastPingTime.get() > delayTime){
            startTest(delayTime);
        }
    }

    /**
     * Synchronized so concurrent refreshes do not race through the staleness check; triggers at
     * most once every 3 seconds.
     */
    private synchronized void testSoon() {
        testIfStale(TimeUnit.SECONDS.toMillis(3));
    }

    private String regionName(RegionList.Region region) {
        return (region != null && !RegionList.Region.isRegionAuto(region))
                ? region.name
                : RegionList.Region.getAutoName();
    }

    /**
     * For a non-auto selection, looks for the same regionId in the new list. A match that also has
     * the same categoryId replaces the selection with the new object; a match by regionId alone
     * only counts as found. isOffline is written on the object read at the start, not on the
     * replacement.
     */
    private void syncSelectedRegion(List<RegionList.Region> regions) {
        RegionList.Region region = getCurrentRegion();
        if (region == null || region.isAuto()){
            return;
        }

        boolean find = false;
        for (RegionList.Region r : regions) {
            if(r.regionId != region.regionId){
                continue;
            }
            if(!find){
                find = true;
            }
            if(r.categoryId == region.categoryId){
                updateSelected(region, r);
                break;
            }
        }

        region.isOffline = !find;
    }

    /**
     * Replaces the selection only if it is still the object the caller saw, so a selection changed
     * by another thread in the meantime is kept.
     */
    private void updateSelected(RegionList.Region oldRegion,RegionList.Region newRegion){
        synchronized (this){
            if(oldRegion == selectedRegion){
                selectedRegion = newRegion;
                saveSelectedRegion(newRegion);
            }
        }
    }

    /**
     * available 1 marks the line free; any other value, including 0 or negative, marks it paid.
     */
    public void classifyLine(int lineId, int available) {
        if (available == 1) {
            freeLineIds.add(lineId);
        } else {
            paidLineIds.add(lineId);
        }
    }

    /**
     * Calls the CountryRegionLines endpoint and passes the response to handleCountries, which
     * applies it and emits the country list; preload decides whether icons are prefetched.
     */
    private Observable<List<CountryRegionLines.Country>> fetchLines(boolean forceRefresh, boolean preload) {
        long now = SystemClock.elapsedRealtime();
        return ApiService.getInstance().getCountryRegionLines()
                .flatMap(lines -> this.handleCountries(now, preload, lines));
    }

    /**
     * Rebuilds every cache from a CountryRegionLines response; countries without regions are
     * skipped, and both the auto and fallback regions receive all collected lines.
     */
    private void applyCountries(List<CountryRegionLines.Country> countries) {
        LineCollector collector = new LineCollector();

        for (CountryRegionLines.Country country : countries) {
            List<RegionList.Region> countryRegions = country.getRegions();
            if(!ListUtils.isNotEmpty(countryRegions)){
                continue;
            }
            collectRegions(collector,countryRegions, country.getCategoryID());

            // Adds every region of the country, including those collectRegions skipped for a
            // missing name or no lines, so regionList can hold such regions.
            collector.regions.addAll(countryRegions);
        }

        // 如果当前选中的是一个普通区域（非 auto），检查它在新数据中是否仍然存在
        // 如果不存在，标记为离线
        syncSelectedRegion(collector.regions);
        replaceLines(getAutoRegion(), collector.allLines);
        replaceLines(getDefaultRegion(), collector.allLines);
        // Clear and refill under the lock that getSelectedLines, getLinesForRegion and
        // testSelectedRegions use, so those readers never see the map half rebuilt.
        synchronized (linesByRegion) {
            linesByRegion.clear();
            linesByRegion.putAll(collector.linesByRegion);
        }
        this.regionList = collector.regions;
        this.lineCount = collector.lineCount;
        this.countries = countries;
        // This response has no CountryLinesV2 form, so any earlier one is dropped.
        this.lastCountryLines = null;
        LogUtils.i("lineCount",""+this.lineCount);
    }

    /**
     * Skips regions with no name or no lines, stamps the country's category on each region so
     * syncSelectedRegion can match on regionId and categoryId, and groups lines by regionId. Two
     * countries both listing region 5 with 2 and 3 lines give one list of 5 lines under key 5 and
     * add 5 to lineCount.
     */
    private void collectRegions(LineCollector collector, List<RegionList.Region> regions, int categoryId){
        for (RegionList.Region region : regions) {
            if (TextUtils.isEmpty(region.name)) {
                continue;
            }
            if(ListUtils.isEmpty(region.lines)){
                continue;
            }
            collector.lineCount += region.lines.size();
            region.categoryId = categoryId;

            List<LineInfo> regionLines = collector.linesByRegion.get(region.regionId);
            if (regionLines == null) {
                regionLines = new ArrayList<>();
                collector.linesByRegion.put(region.regionId, regionLines);
            }

            for (LineInfo line : region.lines) {
                collector.allLines.add(line);
                regionLines.add(line);

                if (line.isFree) {
                    collector.freeLines.add(line);
                }

                // Copies any earlier ping or probe result onto the freshly parsed line so a
                // refresh does not lose known results.
                applyCachedResult(line);
            }
        }
    }

    /**
     * Same rebuild for the CountryLinesV2 shape: free countries first, then ads countries, both
     * going into regionList and allLines.
     */
    private void applyCountryLines(CountryLinesV2 lines) {
        LineCollector collector = new LineCollector();

        List<CountryRegionLines.Country> countries = new ArrayList<>();
        if (lines.getFree() != null) {
            for (CountryRegionLines.Country country : lines.getFree()) {
                List<RegionList.Region> regions = country.getRegions();
                if(!ListUtils.isNotEmpty(regions)){
                    continue;
                }
                collectRegions(collector, regions, country.getCategoryID());

                collector.regions.addAll(regions);
            }
        }
        if (lines.getAds() != null) {
            for (CountryRegionLines.Country country : lines.getAds()) {
                List<RegionList.Region> regions = country.getRegions();
                if(!ListUtils.isNotEmpty(regions)){
                    continue;
                }
                collectRegions(collector, regions, country.getCategoryID());

                collector.regions.addAll(regions);
            }
        }

        syncSelectedRegion(collector.regions);
        replaceLines(getAutoRegion(), collector.allLines);
        // Unlike applyCountries, the fallback region gets only lines marked isFree while the auto
        // region gets every line.
        replaceLines(getDefaultRegion(), collector.freeLines);
        synchronized (linesByRegion) {
            linesByRegion.clear();
            linesByRegion.putAll(collector.linesByRegion);
        }
        this.regionList = collector.regions;
        this.lineCount = collector.lineCount;
        // countries stays an empty list in this mode, so getCountries returns empty and
        // preloadIcons stops at its first check.
        this.countries = countries;
        this.lastCountryLines = lines;
        LogUtils.i("lineCount",""+this.lineCount);
    }
    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static LineManager getInstance() {
        if (instance == null) {
            synchronized (LineManager.class) {
                if (instance == null) {
                    instance = new LineManager();
                }
            }
        }
        return instance;
    }

    /**
     * Read by getAvailableLines and getLinesObservable on each call; 2 selects the CountryLinesV2
     * endpoints, any other value the CountryRegionLines ones.
     */
    public static void setMode(int mode) {
        LineManager.mode = mode;
    }

    // ═══════════════════════════════════════════════
    //  地区选择
    // ═══════════════════════════════════════════════

    /** 获取当前选中的地区 */
    @Nullable
    public RegionList.Region getCurrentRegion() {
        return selectedRegion;
    }

    /** 当前选中地区可用时返回它，否则切换到默认地区 */
    public RegionList.Region getUsableRegion() {
        // The selection is kept when it is auto or free, when the session reports the user expired
        // or the legacy flag, or when the filter accepts it; otherwise, including when nothing is
        // selected, the fallback region is selected, saved and returned.
        RegionList.Region sel = this.selectedRegion;
        if (sel != null && (sel.isAuto() || sel.isFree || SessionManager.getInstance().isUserExpiredNow()
                || SessionManager.getInstance().isLegacyFlagSet() || matchesFilter(sel))) {
            return sel;
        }
        RegionList.Region region = getDefaultRegion();
        setSelectedRegion(region);
        return region;
    }

    /**
     * Auto regions are swapped for the in-memory instance with the same power. Null clears the
     * selection unless the current one is auto, which is then kept. Memory and storage are updated
     * in one locked block so they change in the same order.
     */
    public void setSelectedRegion(@Nullable RegionList.Region region) {
        if (region != null && region.isAuto()) {
            region = findEquivalentRegion(region);
        }
        synchronized (this){
            if(region == null){
                if(selectedRegion != null && selectedRegion.isAuto()){
                    return;
                }
            }
            selectedRegion = region;
            saveSelectedRegion(region);
        }
    }

    public void moveToPaid(int lineId) {
        freeLineIds.remove(lineId);
        paidLineIds.add(lineId);
    }

    /**
     * Returns the first built-in region, auto then fallback, whose power equals the given one, and
     * the fallback region for null or no match.
     */
    @NonNull
    public RegionList.Region findEquivalentRegion(@Nullable RegionList.Region oldRegion) {
        if (oldRegion != null) {
            for (RegionList.Region r : regions) {
                if (r.power == oldRegion.power) {
                    return r;
                }
            }
        }
        return getDefaultRegion();
    }

    /**
     * Checks in order: expired or legacy-flagged users may use any region; an auto-type region
     * other than the power-1001 one is allowed; the power-1001 region needs a filter match; any
     * other region needs isFree.
     */
    public boolean isRegionAccessible(RegionList.Region region) {
        if (SessionManager.getInstance().isUserExpiredNow()
                || SessionManager.getInstance().isLegacyFlagSet()) {
            return true;
        }
        if (region.isAuto() && !isAutoRegion(region)) {
            return true;
        }
        if (isAutoRegion(region)) {
            return getInstance().matchesFilter(region);
        }
        return region.isFree;
    }


    /**
     * False when no filter has been set.
     */
    public boolean matchesFilter(RegionList.Region region) {
        RegionFilter current = filter;
        return current != null && current.matches(region);
    }

    public static boolean isAutoRegion(RegionList.Region region) {
        return region != null && region.power == AUTO_REGION_POWER;
    }

    public static boolean isPaidRegion(RegionList.Region region) {
        return region != null && !region.isFree;
    }

    public static void setFilter(RegionFilter regionFilter) {
        filter = regionFilter;
    }

    @Nullable
    public CountryLinesV2 getLastCountryLines() {
        return lastCountryLines;
    }

    public interface RegionFilter {
        boolean matches(RegionList.Region region);
    }

    // ═══════════════════════════════════════════════
    //  测试结果缓存
    // ═══════════════════════════════════════════════

    public LineResult getLineResult(int lineId) {
        // Null when the line has never reported a result or results were cleared.
        return lineResults.get(lineId);
    }

    /**
     * 将缓存的测试结果应用到 LineInfo 上
     */
    public void applyCachedResult(LineInfo line) {
        // Copies loss, ping success, average RTT, availability and the probe result, and sets
        // hasTestCache; address and ip stay only in the cache.
        if (line == null) {
            return;
        }
        LineResult result = lineResults.get(line.id);
        if (result != null) {
            line.lost = result.lost;
            line.pingSuccess = result.pingSuccess;
            line.avgRttMs = result.avgRttMs;
            line.available = result.available;

            line.setUdpingResult(result.result);
            line.hasTestCache = true;
        }
    }

    /**
     * The line's cached result, created on first use. Results of one line arrive on the ping and
     * probe threads; putIfAbsent keeps the first one created, so none is lost.
     */
    private LineResult resultFor(int lineId) {
        LineResult result = lineResults.get(lineId);
        if (result == null) {
            result = new LineResult();
            LineResult prior = lineResults.putIfAbsent(lineId, result);
            if (prior != null) {
                result = prior;
            }
        }
        return result;
    }

    public void applyPingResult(int lineId, PingBean bean) {
        LineResult result = resultFor(lineId);
        // The average RTT is cast to int, so fractional milliseconds are dropped.
        result.avgRttMs = (int) bean.getRttAvg();
        result.lost = bean.getLossRate();
        result.pingSuccess = bean.isSuccess();
        result.address = bean.getAddress();
        result.ip = bean.getIp();
        // Writing the object back puts it in the map again if clearLineResults ran after resultFor
        // returned it.
        lineResults.put(lineId, result);
    }

    public void applyUdpingResult(int lineId, UdpingResult udpingResult) {
        LineResult result = resultFor(lineId);
        result.result = udpingResult;
        lineResults.put(lineId, result);
    }

    public void setAvailable(int lineId, int available) {
        LineResult lineResult = resultFor(lineId);
        lineResult.available = available;
        lineResults.put(lineId, lineResult);
        // Also records the line as free or paid from the same value.
        classifyLine(lineId, available);
    }

    /**
     * Stops ping and probe work in both testers; a pending status trigger in pendingTest is not
     * touched.
     */
    public void cancelTests() {
        PingManager.getInstance().cancelAll();
        TikAvailable.get().cancelAll();
    }

    /**
     * Lines that already received results through applyCachedResult keep those values and their
     * hasTestCache flag.
     */
    public void clearLineResults() {
        lineResults.clear();
    }

    // ═══════════════════════════════════════════════
    //  VPN 模式
    // ═══════════════════════════════════════════════

    public ConnectInfo.Proto getVpnMode() {
        // Stored per user id; with nothing stored, the default is the name of the auto protocol.
        return ConnectInfo.Proto.fromName((String) PrefsUtils.getGlobalValue("KEY_SELECT_VPN_MODE" + SessionManager.getInstance().getUserId(), ConnectInfo.Proto.auto.getName()));
    }

    public void saveVpnMode(String string) {
        PrefsUtils.putGlobalValue("KEY_SELECT_VPN_MODE" + SessionManager.getInstance().getUserId(), string);
    }

    public boolean hasRegionList() {
        return !ListUtils.isEmpty(regionList);
    }

    /**
     * Searches the selected region's lines first, then every cached region list in map order; null
     * when no line has the id.
     */
    public LineInfo findLineById(int lineId) {
        // 优先从当前选中地区查找
        RegionList.Region sel = getCurrentRegion();
        if (sel != null) {
            LineInfo c = sel.getLineById(lineId);
            if (c != null) {
                return c;
            }
        }
        // 遍历所有地区的线路
        for (List<LineInfo> lines : linesByRegion.values()) {
            for (LineInfo c : lines) {
                if (c.getId() == lineId) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Asks the auto region first and falls back to the fallback region only when the auto one
     * returns null.
     */
    public LineInfo getBestLine() {
        LineInfo forRegion = null;
        for (RegionList.Region region : regions) {
            forRegion = region.getBestLine();
            if (forRegion != null) {
                break;
            }
        }
        return forRegion;
    }


    /** 获取选中地区的线路列表 */
    public List<LineInfo> getSelectedLines() {
        // Null when nothing or an auto region is selected, and also when the selected regionId has
        // no cached lines.
        RegionList.Region sel = getCurrentRegion();
        if (sel == null || sel.isAuto()) {
            return null;
        }

        LogUtils.i("test select region => name "+sel.name);

        synchronized (linesByRegion) {
            return linesByRegion.get(sel.regionId);
        }
    }

    /** 获取所有可用线路 */
    public Observable<List<LineInfo>> getAvailableLines() {
        // Uses the in-memory lines when there are any; otherwise reads the cached API response for
        // the current mode and flattens it, without updating any cache here.
        List<LineInfo> lines = getAllLines();
        if (lines != null && !lines.isEmpty()) {
            return Observable.just(lines);
        }
        if (mode == 2) {
            return ApiService.getInstance().getCachedCountryLines()
                    .map(LineManager::collectLines);
        } else {
            return ApiService.getInstance().getCachedCountryRegionLines()
                    .map(LineManager::collectCountryLines);
        }
    }

    /** 获取全部线路列表 */
    public List<LineInfo> getAllLines() {
        // Built from regionList, so it includes lines of regions that collectRegions skipped for a
        // missing name.
        List<LineInfo> all = new ArrayList<>();
        for (RegionList.Region region : regionList) {
            all.addAll(region.lines);
        }
        return all;
    }

    /** 获取选中地区名称 */
    public String getSelectedName() {
        RegionList.Region sel = getCurrentRegion();
        // For an auto selection this returns that region's own name, while getRegionName returns
        // the shared auto name.
        return sel == null ? RegionList.Region.getAutoName() : sel.name;
    }

    public String getRegionName() {
        return regionName(getCurrentRegion());
    }

    public List<LineInfo> getLinesForRegion(int regionId) {
        synchronized (linesByRegion) {
            return linesByRegion.get(regionId);
        }
    }

    /** 获取选中地区的名称 */
    public String getSelectedTitle() {
        RegionList.Region sel = getCurrentRegion();
        return sel == null ? "Smart Location" : sel.name;
    }

    /** 获取选中地区的图标 URL */
    public String getSelectedIcon() {
        RegionList.Region sel = getCurrentRegion();
        return sel == null ? "" : sel.icon;
    }

    /** 重新加载线路数据 */
    public Observable<Object> refreshLines() {
        // Only fetchAvailability changes behaviour downstream, enabling icon prefetch; it is false
        // here.
        return getLinesObservable(true, false);
    }

    private Observable<Object> getLinesObservable(boolean allowCache, boolean fetchAvailability) {
        if (mode == 2) {
            return fetchCountryLinesV2(allowCache, fetchAvailability).map(identityMapper());
        } else {
            return fetchLines(allowCache, fetchAvailability).map(identityMapper());
        }
    }
    private Observable<CountryLinesV2> fetchCountryLinesV2(boolean allowCache, boolean fetchAvailability) {
        return ApiService.getInstance().getCountryLines()
                .map(lines -> this.handleCountryLines(fetchAvailability, lines));
    }


    /**
     * With no response, or with both the ads and free lists empty, the selection is cleared (an
     * auto one is kept) and the caches stay as they were; otherwise the data is applied and tests
     * are started.
     */
    private CountryLinesV2 handleCountryLines(boolean fetchAvailability, CountryLinesV2 lines) throws Exception {
        if (lines == null) {
            setSelectedRegion(null);
            return lines;
        }
        if (ListUtils.isEmpty(lines.getAds()) && ListUtils.isEmpty(lines.getFree())) {
            setSelectedRegion(null);
            return lines;
        }
        applyCountryLines(lines);
        testSoon();
        testAvailable();
        if (fetchAvailability) {
            preloadIcons();
        }
        return lines;
    }

    /**
     * Same handling for the CountryRegionLines shape; an empty or missing country list emits an
     * empty list instead of touching the caches.
     */
    private ObservableSource handleCountries(long now, boolean fetchAvailability, CountryRegionLines countryRegionLines) throws Exception {
        if (countryRegionLines == null || !ListUtils.isNotEmpty(countryRegionLines.getCountries())) {
            setSelectedRegion(null);
            return Observable.just(new ArrayList<>());
        }
        applyCountries(countryRegionLines.getCountries());
        testSoon();
        testAvailable();
        if (fetchAvailability) {
            preloadIcons();
        }
        return Observable.just(countryRegionLines.getCountries());
    }

    /**
     * Asks Picasso to fetch every country and region icon in advance so later image loads can come
     * from its cache.
     */
    private void preloadIcons() {
        if (!ListUtils.isNotEmpty(this.countries) ||
                !ListUtils.isNotEmpty(this.regionList)) {
            return;
        }
        for (CountryRegionLines.Country  country : this.countries) {
            Picasso.get().load(country.getIconURL()).fetch();
        }
        for (RegionList.Region region : this.regionList) {
            Picasso.get().load(region.icon).fetch();
        }
    }


    /**
     * Fire-and-forget refresh that also prefetches icons; the result is not observed.
     */
    public void refreshLinesNow() {
        getLinesObservable(true,true).subscribe();
    }
    /** 测试选中地区的线路 */
    private void testSelectedRegions(boolean isConnected) {
        RegionList.Region sel = getCurrentRegion();
        if(isConnected && sel != null && !sel.isAuto()){
            LogUtils.i("test select region => name "+sel.name);
            List<LineInfo> lines = null;
            synchronized (linesByRegion) {
                lines = linesByRegion.get(sel.regionId);
            }
            TikAvailable.get().startTestGroup(sel.name, lines, null);
            PingManager.getInstance().startPingGroup(sel.name, lines,null);
        }
        RegionList.Region region = getAutoRegion();
        TikAvailable.get().startTestGroup(region.name, region.lines, null);
        PingManager.getInstance().startPingGroup(region.name, region.lines, null);

    }

    /**
     * At most once per 30 seconds, starts availability tests for every non-auto region except the
     * selected one, and only while a region is selected. lastTestTime is updated even when the
     * pass is skipped, so calls every 20 seconds keep pushing the next pass back.
     */
    public void testAvailable() {
        long dx = System.currentTimeMillis() - lastTestTime;
        LogUtils.i("testAvailable gapTime = "+dx);
        if (dx > 30 * 1000 ) {
            for (RegionList.Region region : regionList) {
                if (region.isAuto()) {
                    continue;
                }
                RegionList.Region sel = getCurrentRegion();
                if (sel != null && region.regionId != sel.regionId) {
                    TikAvailable.get().startTestGroup(region.name, region.lines, null);
                }
            }
        }
        lastTestTime = System.currentTimeMillis();
    }

    /**
     * Tests the auto region's lines at most once per 30 minutes and, unlike testAvailable, updates
     * lastTestTime only when it runs.
     */
    public void testDefaultRegion() {
        long dx = System.currentTimeMillis() - lastTestTime;
        LogUtils.i("testAvailable gapTime = "+dx);
        if (dx > 30 * 60 * 1000 ) {
            RegionList.Region region = getAutoRegion();
            TikAvailable.get().startTestGroup(region.name, region.lines, null);
            lastTestTime = System.currentTimeMillis();
        }
    }

    public List<CountryRegionLines.Country> getCountries() {
        // Never returns null: an empty or missing list becomes a fresh empty list.
        return ListUtils.isEmpty(countries) ? new ArrayList<>() : countries;
    }

    public List<RegionList.Region> getRegionList() {
        return ListUtils.isEmpty(regionList) ? new ArrayList<>() : regionList;
    }

    /**
     * Same fetch as refreshLines with icon prefetch off.
     */
    public Observable<Object> fetchLinesQuiet() {
        return getLinesObservable(false, false);
    }

    public RegionList.Region getAutoRegionOrDefault() {
        return getAutoRegion();
    }

    private RegionList.Region getAutoRegion() {
        return autoRegion;
    }

    public RegionList.Region getDefaultRegion() {
        return fallbackRegion;
    }

    /**
     * The auto region's own list, which replaceLines refills in place on every refresh.
     */
    public List<LineInfo> getAutoLines() {
        return getAutoRegion().lines;
    }

    public boolean isGts() {
        return ConnectInfo.Proto.gts == getVpnMode();
    }

    public boolean isSsw() {
        return ConnectInfo.Proto.ssw == getVpnMode();
    }

    @Deprecated
    @NonNull
    public RegionList.Region getLegacyAutoRegion() {
        return getAutoRegion();
    }

    /**
     * Fresh for each apply call, so a response is built up fully before the shared fields are
     * replaced.
     */
    private static class LineCollector {
        public final Map<Integer, List<LineInfo>> linesByRegion = new HashMap<>();
        public final List<LineInfo> allLines = new ArrayList<>();
        public final List<LineInfo> freeLines = new ArrayList<>();
        public final List<RegionList.Region> regions = new ArrayList<>();
        public int lineCount = 0;
    }

    /**
     * Flattens a cached CountryLinesV2 response, ads countries before free ones, skipping
     * countries without regions.
     */
    private static List collectLines(CountryLinesV2 lines) throws Exception {
        List<LineInfo> all = new ArrayList<>();
        if (lines == null) {
            return all;
        }

        List<CountryRegionLines.Country> tempList = new ArrayList<>();
        if (lines.getAds() != null) {
            tempList.addAll(lines.getAds());
        }
        if (lines.getFree() != null) {
            tempList.addAll(lines.getFree());
        }

        for (CountryRegionLines.Country country : tempList) {
            List<RegionList.Region> regions = country.getRegions();
            if (regions == null) {
                continue;
            }
            for (RegionList.Region region1 : regions) {
                all.addAll(region1.lines);
            }
        }
        return all;
    }

    /**
     * Flattens a cached CountryRegionLines response in country order.
     */
    private static List collectCountryLines(CountryRegionLines lines) throws Exception {
        List<LineInfo> all = new ArrayList<>();
        if (lines == null) {
            return all;
        }

        List<CountryRegionLines.Country> tempList = lines.getCountries();
        for (CountryRegionLines.Country country : tempList) {
            List<RegionList.Region> regions = country.getRegions();
            if (regions == null) {
                continue;
            }
            for (RegionList.Region region1 : regions) {
                all.addAll(region1.lines);
            }
        }
        return all;
    }

    /**
     * Runs only after at least one trigger has been published, then re-triggers if the last one is
     * more than 20 minutes old.
     */
    public void testIfIdle() {
        long last = lastPingTime.get();
        if(last != 0){
            testIfStale(TimeUnit.MINUTES.toMillis(20));
        }
    }
    /**
     * Null is stored as an empty string; otherwise the region is written as JSON under the
     * per-user key the constructor reads.
     */
    private static void saveSelectedRegion(RegionList.Region region) {
        PrefsUtils.putValue(FobApp.getAppContext(), "history_region_v2" + SessionManager.getInstance().getUserId(), region == null ? "" : JsonUtils.toJson(region));
    }

}
