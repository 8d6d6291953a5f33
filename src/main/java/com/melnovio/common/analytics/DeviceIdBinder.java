/*
 * Collects several device identifiers and hands them to the process-wide AnalyticsProvider through
 * onReferrerParsed. It uploads them with ApiService.uploadKochavaDevice and records a successful
 * upload in preferences. Types are split into two groups. resolvedTypes are read synchronously by
 * collectAllIds. unresolvedTypes (OAID, GAID) move into resolvedTypes through markResolved once
 * they are handled. resolveId is the path that fetches, caches the requested types and mirrors
 * each result into currentIds. startBinding compares the current IDs with the stored bindings. It
 * re-collects every type asynchronously when the stored flag is unset or the IDs changed. Uploads
 * are throttled to one attempt per five seconds.
 */
package com.melnovio.common.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.overwrite.OverwriteHelper;
import com.melnovio.common.utils.RxConsumers;
import com.melnovio.common.utils.SafePreferences;

import app.executor.ExecutorUtils;

import io.reactivex.ObservableSource;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.functions.Consumer;

/**
 * 设备 ID 绑定器，负责收集多种类型的设备标识并上报给服务端。
 *
 * <h3>重载点</h3>
 * <ul>
 *   <li>{@link #fetchIdForType(Context, int)} — 控制某种 ID 如何获取</li>
 * </ul>
 *
 * <h3>API</h3>
 * <ul>
 *   <li>{@link #startBinding()} — 触发设备 ID 收集并上报（已绑定且未变化时跳过）</li>
 *   <li>{@link #ensureBound()} — 将当前 ID 推送给 AnalyticsProvider，尚无绑定结果时触发绑定</li>
 *   <li>{@link #refresh()} — 刷新所有 ID 并推送给 AnalyticsProvider</li>
 * </ul>
 */
public class DeviceIdBinder {

    public static final int TYPE_OAID = 1;
    public static final int TYPE_GAID = 2;
    public static final int TYPE_KOCHAVA = 3;
    public static final int TYPE_ANDROID_ID = 4;
    public static final int TYPE_UUID = 5;

    /**
     * Source-only marker for int parameters meant to take a TYPE_ constant. It declares no allowed
     * values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IdType {
    }

    /**
     * BIND_CACHE_KEY holds the JSON of the last successfully uploaded bindings. BIND_ONCE_KEY
     * holds the flag that such an upload happened; updateBindingState clears it when the IDs
     * change.
     */
    private static final String BIND_CACHE_KEY = "key_ana_bind_cache";
    private static final String BIND_ONCE_KEY = "key_ana_bind_once";

    /** 已就绪、每次都会收集的 ID 类型 */
    private final Set<Integer> resolvedTypes = new HashSet<>(
            Arrays.asList(TYPE_KOCHAVA, TYPE_ANDROID_ID, TYPE_UUID));
    /** 获取成功后会缓存结果的 ID 类型 */
    private final Set<Integer> requestedTypes = new HashSet<>(
            Arrays.asList(TYPE_OAID, TYPE_GAID, TYPE_ANDROID_ID));
    /** 尚未就绪的 ID 类型，就绪后移入 resolvedTypes */
    private final Set<Integer> unresolvedTypes = new HashSet<>(
            Arrays.asList(TYPE_OAID, TYPE_GAID));

    /**
     * True while no upload is needed. startBinding sets it from the stored flag, and a successful
     * upload sets it too. updateBindingState clears it when the IDs differ or none were collected.
     */
    private final AtomicBoolean bindCompleted = new AtomicBoolean(false);
    /** 每种 ID 类型独立缓存，null 表示尚未获取或本次获取失败 */
    private final Map<Integer, String> resolvedIdCache = new ConcurrentHashMap<>();
    /** 当前所有 ID（类型名称 → 值），由 resolveId 更新 */
    private final Map<String, String> currentIds = new ConcurrentHashMap<>();
    /** 类型常量 → 类型名称 */
    private final Map<Integer, String> typeNames = new HashMap<>();
    /** 全部 ID 类型列表，供 binding 使用 */
    private final List<Integer> allTypeList = new ArrayList<>();
    /**
     * The last uploaded map, taken from this process's upload or loaded lazily from
     * BIND_CACHE_KEY. null means none is known yet, which makes ensureBound call startBinding.
     */
    private Map<String, String> cachedBindings = null;
    /**
     * elapsedRealtime of the last upload attempt. It is 0 at first, so the first five-second check
     * passes once the device has been up that long.
     */
    private volatile long lastRequestTime = 0;

    public DeviceIdBinder() {
        typeNames.put(TYPE_OAID, "oaid");
        typeNames.put(TYPE_GAID, "gaid");
        typeNames.put(TYPE_KOCHAVA, "kochava_device_id");
        typeNames.put(TYPE_ANDROID_ID, "android_id");
        typeNames.put(TYPE_UUID, "uuid");
        // allTypeList holds all five types, so the asynchronous collections fetch unresolved types
        // as well as resolved ones.
        allTypeList.addAll(typeNames.keySet());
    }

    // ==================== Override Points ====================

    /**
     * 根据类型获取对应的 ID，无法获取时返回 {@code null}。
     * <p>子类可重写以控制自定义 ID 的获取方式。</p>
     */
    protected String fetchIdForType(@NonNull Context ctx, @IdType int idType) throws Throwable {
        String id = null;
        switch (idType) {
            // No OAID value is fetched. The type only leaves unresolvedTypes, so it returns null
            // and never appears in the collected maps.
            case TYPE_OAID:
                markResolved(TYPE_OAID);
                break;

            case TYPE_GAID:
                // A blocking call that can throw. Callers of resolveId catch Throwable. Once a
                // non-empty GAID is cached, resolveId returns the cached value, so the synchronous
                // collectAllIds never reaches this call.
                AdvertisingIdClient.Info info =
                        AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                id = info.getId();
                if (id != null) id = id.toLowerCase(Locale.ROOT);
                break;

            case TYPE_KOCHAVA:
                AnalyticsProvider tracker = BaseReferrerTracker.getInstance();
                // BaseReferrerTracker.getStatus returns STATE_DISABLED, so this yields null unless
                // the provider overrides getStatus to return STATE_ENABLED.
                if (tracker != null && tracker.getStatus() == AnalyticsProvider.STATE_ENABLED) {
                    id = tracker.getAttributionSource();
                }
                break;

            case TYPE_ANDROID_ID:
                id = Settings.Secure.getString(
                        ctx.getContentResolver(), Settings.Secure.ANDROID_ID
                ).toLowerCase(Locale.ROOT);
                break;

            case TYPE_UUID:
                id = DeviceIdUtils.getOrCreateDeviceId(ctx).toLowerCase(Locale.ROOT);
                break;

            // An unknown type is marked resolved and yields null.
            default:
                markResolved(idType);
                break;
        }
        return id;
    }

    /**
     * 检查绑定状态，未完成时异步收集设备 ID 并交给 {@link #uploadBindings(Map)} 上报。
     */
    public void startBinding() {
        // The stored flag skips work only when the IDs collected now show no change against the
        // stored bindings. Otherwise updateBindingState clears the flag, and IDs are collected and
        // uploaded again.
        if (!bindCompleted.get()) {
            // Trusts the stored flag for now, then checks the IDs collected synchronously against
            // the stored bindings. updateBindingState clears the flag if they changed.
            if (SafePreferences.getObject(BIND_ONCE_KEY, Boolean.FALSE)) {
                bindCompleted.set(true);
                updateBindingState(collectAllIds());
                if (bindCompleted.get()) {
                    return;
                }
            }
            // Collects every type, uploads the result, and sends errors to
            // RxConsumers.ERROR_CONSUMER. Nothing is uploaded when the map is empty or lacks
            // kochava_device_id.
            collectIdsAsync(allTypeList)
                    .compose(OverwriteHelper.getTransformer())
                    .flatMap(this::uploadBindings)
                    .subscribe(Functions.emptyConsumer(), RxConsumers.ERROR_CONSUMER);
        }
    }

    /**
     * 确保当前 binding 已推送给 AnalyticsProvider。
     * <p>同步收集已就绪类型的 ID 并推送，若尚无缓存的绑定结果，
     * 则触发 {@link #startBinding()}。</p>
     */
    public void ensureBound() {
        pushToTracker(collectAllIds());
        // Binding starts only when no uploaded bindings are held in memory. A previous successful
        // upload, or a cache loaded by updateBindingState, stops it.
        if (cachedBindings == null) {
            startBinding();
        }
    }

    /**
     * 刷新所有 ID 的值并推送给 AnalyticsProvider。
     * <p>如果仍有未就绪的 ID 类型，会异步收集全部 ID 后再推送。</p>
     */
    public void refresh() {
        pushToTracker(collectAllIds());
        // The first push uses only the fast synchronous set. When types are still unresolved, a
        // full asynchronous collection follows and pushes again, but it never uploads.
        if (hasUnresolvedTypes()) {
            bindAndNotify(this::pushToTracker);
        }
    }

    /**
     * Requested types (OAID, GAID, ANDROID_ID) return their cached value without a new fetch. An
     * empty result is not cached, so the next call tries again. Other types are fetched on every
     * call. A null id removes the type's name from currentIds. An exception leaves the old entry
     * in place.
     */
    public String resolveId(@NonNull Context ctx, @IdType int idType) throws Throwable {
        String id;
        if (requestedTypes.contains(idType)) {
            String cached = resolvedIdCache.get(idType);
            if (cached != null) {
                id = cached;
            } else {
                id = fetchIdForType(ctx, idType);
                if (!TextUtils.isEmpty(id)) {
                    resolvedIdCache.put(idType, id);
                    markResolved(idType);
                }
            }
        } else {
            id = fetchIdForType(ctx, idType);
        }
        String typeName = typeNames.get(idType);
        if (typeName != null) {
            if (id == null) {
                currentIds.remove(typeName);
            } else {
                currentIds.put(typeName, id);
            }
        }
        return id;
    }

    // ==================== Default Binding ====================

    /**
     * 推送 ID 给 AnalyticsProvider → 节流检查 → 上报服务端。
     * <p>仅在已获取到 Kochava ID 时上报，5 秒内重复请求会延迟重试。</p>
     */
    private ObservableSource uploadBindings(Map<String, String> bindings) throws Exception {
        // Pushes before any check, so the provider sees the IDs even when no upload follows.
        this.pushToTracker(bindings);
        if (bindings.isEmpty()) {
            return Observable.empty();
        } else if (!currentIds.containsKey(typeNames.get(TYPE_KOCHAVA))) {
            return Observable.empty();
        }
        long now = SystemClock.elapsedRealtime();
        // Throttle example: with the last attempt at 10000 ms and now at 13000 ms, 3000 < 5000. So
        // startBinding is scheduled again in 5 s and nothing is emitted. At 15000 ms the upload
        // proceeds.
        if (now - lastRequestTime < TimeUnit.SECONDS.toMillis(5)) {
            ExecutorUtils.postDelayedBackground(() -> startBinding(),
                    TimeUnit.SECONDS.toMillis(5));
            return Observable.empty();
        }
        lastRequestTime = now;
        // Only a successful response records the bindings and sets both flags. On failure nothing
        // is stored, so a later startBinding tries again.
        return ApiService.getInstance().uploadKochavaDevice(bindings).doOnNext(bindResponse -> {
            if (bindResponse.isSuccess()) {
                this.cachedBindings = bindings;
                this.bindCompleted.set(true);
                SafePreferences.putString(BIND_CACHE_KEY, JsonUtils.toJson(bindings));
                SafePreferences.putBoolean(BIND_ONCE_KEY, true);
            }
        });
    }

    /**
     * updateBindingState runs on each collected map before the transformer, and then the observer
     * receives the same map.
     */
    private void bindAndNotify(Consumer<Map<String, String>> observer) {
        collectIdsAsync(allTypeList)
                .doOnNext(this::updateBindingState)
                .compose(OverwriteHelper.getTransformer())
                .subscribe(observer, RxConsumers.ERROR_CONSUMER);
    }

    // ==================== Internal Helpers ====================

    /**
     * 收集已就绪类型的 ID，并合并 currentIds 中的其他 ID。
     */
    private Map<String, String> collectAllIds() {
        Map<String, String> all;
        // The resolvedTypes monitor guards both type sets, so this iteration cannot interleave
        // with markResolved on another thread.
        synchronized (this.resolvedTypes) {
            all = collectIds(this.resolvedTypes);
        }
        // Fresh values take precedence. currentIds only fills in missing names, for example an ID
        // whose fetch threw this time but succeeded earlier.
        if (!currentIds.isEmpty()) {
            for (Map.Entry<String, String> entry : currentIds.entrySet()) {
                if (entry.getKey() != null && !all.containsKey(entry.getKey())) {
                    all.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return all;
    }

    private void markResolved(@IdType int idType) {
        synchronized (this.resolvedTypes) {
            // Only a type that is still unresolved moves, so repeat calls and types that were
            // never listed change nothing.
            if (unresolvedTypes.remove(idType)) {
                resolvedTypes.add(idType);
            }
        }
    }

    private boolean hasUnresolvedTypes() {
        synchronized (this.resolvedTypes) {
            return !unresolvedTypes.isEmpty();
        }
    }

    /**
     * 收集指定类型列表的设备 ID，返回 名称→值 映射。
     */
    private Map<String, String> collectIds(Collection<Integer> list) {
        // A null or empty list gives an empty map. Each type is fetched independently: a type that
        // throws is skipped and null IDs are left out.
        if (list == null || list.isEmpty()) return new HashMap<>();

        Context ctx = FobApp.getAppContext();
        Map<String, String> result = new HashMap<>(list.size());
        for (Integer idType : list) {
            if (idType == null) continue;
            try {
                String name = this.typeNames.get(idType);
                String id = this.resolveId(ctx, idType);
                if (id != null) result.put(name, id);
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    private Observable<Map<String, String>> collectIdsAsync(Collection<Integer> list) {
        // fromCallable defers the collection until subscription.
        return Observable.fromCallable(() -> {
            return this.collectIds(list);
        });
    }

    /**
     * 加载缓存的服务端绑定结果。
     */
    @Nullable
    private Map<String, String> loadCachedBindings() {
        try {
            String cached = SafePreferences.getString(BIND_CACHE_KEY);
            return TextUtils.isEmpty(cached)
                    ? null
                    : JsonUtils.fromJsonString(cached, Map.class);
        } catch (Throwable ignored) {
            // A parse failure counts as having no stored bindings.
            return null;
        }
    }

    /**
     * Example: stored {android_id, uuid} against current {android_id, uuid, kochava_device_id}
     * differ in size, so both flags are cleared. With no cached bindings, nothing changes.
     */
    private void updateBindingState(Map<String, String> current) {
        if (current == null) {
            this.bindCompleted.set(false);
        } else {
            Map<String, String> cache = cachedBindings;
            if (cache == null) {
                cache = this.loadCachedBindings();
                this.cachedBindings = cache;
            }

            if (cache == null) {
                return;
            }

            // Fewer current IDs than stored is treated as an incomplete collection, not a change,
            // so the flags are kept.
            if (cache.size() > current.size()) {
                return;
            }

            if (cache.size() != current.size() || !cache.equals(current)) {
                this.bindCompleted.set(false);
                SafePreferences.putBoolean(BIND_ONCE_KEY, false);
            }
        }
    }

    private void pushToTracker(Map<String, String> ids) {
        // Any Throwable from getInstance or the provider is swallowed, so pushing never breaks a
        // binding chain.
        try {
            AnalyticsProvider analyticsTracker = BaseReferrerTracker.getInstance();
            analyticsTracker.onReferrerParsed(ids);
        } catch (Throwable ignored) {
        }
    }
}
