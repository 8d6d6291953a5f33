/*
 * Keeps two remote JSON settings, a network config and an ad preference, in step across Firebase
 * Remote Config, local preferences and the rest of the app. init() first applies the values saved
 * in preferences, then starts a fetch chain. Each successful fetch reads both keys, saves them
 * back to preferences, and applies a value only when its string differs from the last one applied.
 * Applying the network config replaces the shared cachedConfig and pushes hosts and sniffing
 * values to HttpsDnsResolver, while applying the ad preference replaces adConfig and pushes values
 * into AppSettings. The public getters read those volatile fields and fall back to defaults, and
 * refreshIfNeeded() starts new chains when a timer allows, cancelling the previous chain through a
 * shared CancellationSignal.
 */
package com.melnovio.common.api;

import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.firebase.FirebaseTracker;
import com.melnovio.common.utils.DeviceInfoCache;
import com.melnovio.common.utils.ElapsedTimer;

import java.io.EOFException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class EvalConfigManager {
    /**
     * Holds the last string applied for each config key, so an identical payload is not parsed
     * again; putIfChanged guards it by synchronizing on the map itself.
     */
    private static final Map<String, String> lastApplied = new HashMap<>();
    /**
     * Replaced as a whole object each time a network payload is applied; each getter reads the
     * reference once, so a single call works on one consistent config.
     */
    private static volatile EvalConfig cachedConfig;
    /**
     * The last parsed ad preference. findPatchData reads this field, so applyAdConfig must store
     * it before it calls applyPatchDefaults.
     */
    private static volatile AdPreference adConfig;
    private static volatile boolean initialized = false;
    /**
     * Stays true while fetchRemoteConfig reads and applies values; while it is set,
     * refreshIfNeeded does not consult the 3-minute timer.
     */
    private static volatile boolean fetchInProgress = false;
    /**
     * The signal of the current fetch chain. swapCancelSignal replaces it and cancels the old one,
     * and both scheduleFetch and handleFetchError stop a chain once its signal is cancelled.
     */
    private static volatile android.os.CancellationSignal cancelSignal;

    /**
     * The 3-minute timer gates refreshes only when no fetch is running; the 10-minute timer is
     * checked even while a fetch is running.
     */
    private static final ElapsedTimer shortTtl = new ElapsedTimer(TimeUnit.MINUTES.toMillis(3));
    private static final ElapsedTimer longTtl  = new ElapsedTimer(TimeUnit.MINUTES.toMillis(10));

    private static String[] getEmptyArray() {
        return new String[0];
    }

    private static EvalConfig getCachedConfig() {
        return cachedConfig;
    }

    /**
     * Called for each failed fetch with the attempts still left in the chain. Trace with 2: the
     * first failure schedules attempt 1, the second schedules attempt 0, and the third finds none
     * left and records a network error at that point.
     */
    private static void handleFetchError(
            int attemptsLeft,
            android.os.CancellationSignal signal,
            Exception exception) {
        // Connection-level failures are expected when offline, so they are held back from the
        // tracker until no retry is left; any other exception is recorded on every failure.
        boolean isNetworkError = exception instanceof UnknownHostException
                || exception instanceof EOFException
                || exception instanceof SocketException
                || exception instanceof javax.net.ssl.SSLHandshakeException
                || exception instanceof ErrnoException;

        if (!isNetworkError) {
            FirebaseTracker.getInstance().recordException(exception);
        }

        // Retry while attempts remain; network errors are reported only after the last attempt.
        if (attemptsLeft > 0 && !signal.isCanceled()) {
            scheduleFetch(signal, attemptsLeft - 1);
        } else if (isNetworkError) {
            FirebaseTracker.getInstance().recordException(exception);
        }
    }

    /**
     * Runs for every completed fetch, including failed ones; those return at once because
     * handleFetchError deals with them. A successful fetch applies the values whether or not
     * fetchAndActivate reported new ones.
     */
    private static void onFetchComplete(
            android.os.CancellationSignal signal,
            Task<Boolean> task) {
        if (!task.isSuccessful()) return;
        boolean updated = task.getResult();
        fetchRemoteConfig(signal);
    }

    /**
     * Reads both keys from the active Remote Config values, saves them to preferences through
     * readRemoteValue, and applies any that changed. Clearing the signal afterwards cancels this
     * chain's signal, which ends its retries. Resetting fetchInProgress lets the 3-minute timer
     * fire again.
     */
    private static void fetchRemoteConfig(android.os.CancellationSignal signal) {
        fetchInProgress = true;
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        applyEvalString(readRemoteValue(rc, "tik_eval_network"));
        applyAdPreference(readRemoteValue(rc, "tik_ad_preference"));
        swapCancelSignal(null);
        fetchInProgress = false;
    }

    public static void init() {
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // Fetches time out after 60 seconds. Firebase answers fetchAndActivate from its own cache
        // while the last fetch is under 15 minutes old, so refreshes at 3 or 10 minutes may not
        // reach the server.
        rc.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setFetchTimeoutInSeconds(60L)
                        .setMinimumFetchIntervalInSeconds(TimeUnit.MINUTES.toSeconds(15))
                        .build()
        );

        // Apply the cached values before the first fetch.
        applyEvalString(getCachedString("tik_eval_network"));
        applyAdPreference(getCachedString("tik_ad_preference"));

        // Two remaining attempts means up to three fetches in this chain: the first one plus two
        // retries.
        swapCancelSignal(new CancellationSignal());
        scheduleFetch(cancelSignal, 2);

        // Start both timers.
        shortTtl.tryTick();
        longTtl.tryTick();


        // Set last, so refreshIfNeeded ignores calls until the cached values are applied and the
        // first chain has started.
        initialized = true;
    }

    private static boolean boolOrDefault(Boolean value, boolean defaultVal) {
        return value != null ? value : defaultVal;
    }

    private static int intOrDefault(@Nullable Integer value, int defaultVal) {
        return value != null ? value : defaultVal;
    }

    public static void refreshIfNeeded() {
        // Calls made before init() has set initialized return without doing anything.
        if (!initialized) {
            synchronized (EvalConfigManager.class) {
                if (!initialized) {
                    return;
                }
            }
        }

        // Java evaluates this condition left to right and stops early. While a fetch is running,
        // only the 10-minute timer is checked. When the 3-minute timer fires, the 10-minute timer
        // is not consulted in that call. A new chain cancels any chain that is still retrying.
        if ((!fetchInProgress && shortTtl.tryTick())
                || longTtl.tryTick()) {
            swapCancelSignal(new CancellationSignal());
            scheduleFetch(cancelSignal, 2);
        }
    }

    @NonNull
    public static String[] getBackupEndPoints() {
        // Only an enabled config counts. A missing config, a disabled config or a missing list all
        // give an empty array, never null.
        EvalConfig config = getActiveConfig();
        String[] eps = (config != null) ? config.backupEndPoints : getEmptyArray();
        return (eps != null) ? eps : new String[0];
    }

    @NonNull
    public static String[] getBackupDomains() {
        // Walks platforms.android and falls back to an empty array when any level is missing or
        // the config is not enabled.
        EvalConfig config = getActiveConfig();
        String[] domains = (config != null && config.platforms != null && config.platforms.android != null)
                ? config.platforms.android.backupDomains
                : null;
        return (domains != null) ? domains : new String[0];
    }

    @Nullable
    public static SniffingSettings getSniffingSettings() {
        // Always read from the cache to get the latest settings.
        EvalConfig config = getCachedConfig();
        // applyEvalConfig normalizes the stored android settings, so a non-null result has all
        // four fields set. Unlike the host getters, this one does not require the config's enabled
        // flag.
        SniffingSettings settings = (config != null && config.sniffing != null) ? config.sniffing.android : null;
        return (settings != null && Boolean.TRUE.equals(settings.enabled)) ? settings : null;
    }

    /**
     * Returns 0 only when joinLines is explicitly false; a missing config or field gives 50, and
     * the config's enabled flag is not checked. The next three getters follow the same pattern
     * with defaults of 10, 30 and 10.
     */
    public static int getJoinLineInitRetrySize() {
        // Always read from the cache to get the latest settings.
        EvalConfig config = getCachedConfig();

        // If the config is disabled, disable related features with a value of 0.
        if (isConfigDisabled(config)) {
            return 0;
        }

        // Otherwise, read the value from the config. If it's missing, use a default.
        if (config != null && config.joinLineInitRetrySize != null) {
            return config.joinLineInitRetrySize;
        }

        return 50; // Default.
    }

    public static int getJoinLineInitSize() {
        // Always read from the cache to get the latest settings.
        EvalConfig config = getCachedConfig();

        // If the config is disabled, disable related features with a value of 0.
        if (isConfigDisabled(config)) {
            return 0;
        }

        // Otherwise, read the value from the config. If it's missing, use a default.
        if (config != null && config.joinLineInitSize != null) {
            return config.joinLineInitSize;
        }

        return 10; // Default.
    }

    public static int getJoinLineRealtimeRetrySize() {
        // Always read from the cache to get the latest settings.
        EvalConfig config = getCachedConfig();

        // If the config is disabled, disable related features with a value of 0.
        if (isConfigDisabled(config)) {
            return 0;
        }

        // Otherwise, read the value from the config. If it's missing, use a default.
        if (config != null && config.joinLineRealtimeRetrySize != null) {
            return config.joinLineRealtimeRetrySize;
        }

        return 30; // Default.
    }

    public static int getJoinLineRealtimeSize() {
        // Always read from the cache to get the latest settings.
        EvalConfig config = getCachedConfig();

        // If the config is disabled, disable related features with a value of 0.
        if (isConfigDisabled(config)) {
            return 0;
        }

        // Otherwise, read the value from the config. If it's missing, use a default.
        if (config != null && config.joinLineRealtimeSize != null) {
            return config.joinLineRealtimeSize;
        }

        return 10; // Default.
    }

    public static int getStopCount() {
        // A result of -1 means sniffing is off or no config has been applied yet. Once sniffing is
        // enabled, applyEvalConfig has already filled in stopCount, with a default of 5.
        SniffingSettings settings = getSniffingSettings();
        return (settings != null && settings.stopCount != null) ? settings.stopCount : -1;
    }

    @NonNull
    public static List<String> getBlockedTestLineIps() {
        EvalConfig config = getActiveConfig();
        // Requires an enabled config; otherwise, or when the list is absent, an immutable empty
        // list is returned.
        List<String> ips = (config != null) ? config.blockedTestLineIps : null;
        return (ips != null) ? ips : Collections.emptyList();
    }

    @NonNull
    public static String[] getQualityReportList() {
        // Same fallback chain as getBackupDomains, but for the android quality report list.
        EvalConfig config = getActiveConfig();
        String[] rp = (config != null && config.platforms != null && config.platforms.android != null)
                ? config.platforms.android.qualityReportList
                : null;
        return (rp != null) ? rp : new String[0];
    }

    /**
     * Returns the cached config only when its enabled field is true; a null or false flag both
     * give null.
     */
    @Nullable
    private static EvalConfig getActiveConfig() {
        EvalConfig cfg = getCachedConfig();
        if (cfg != null && cfg.enabled != null && cfg.enabled) {
            return cfg;
        }
        return null;
    }

    /**
     * True only for an explicit joinLines false. A null config or a missing field counts as not
     * disabled, so callers use their defaults.
     */
    private static boolean isConfigDisabled(EvalConfig config) {
        return config != null
                && config.joinLines != null
                && !config.joinLines
                ;
    }

    @Nullable
    public static String getFallbackFlavor() {
        return null;
    }

    @NonNull
    public static String getFlavor() {
        // Reads the field directly and ignores the enabled flag; a missing config or flavor gives
        // an empty string.
        EvalConfig cfg = cachedConfig;
        return (cfg != null && cfg.flavor != null) ? cfg.flavor : "";
    }

    @Nullable
    public static String getAdFlavor() {
        // Returns null both before any ad preference is applied and when the payload has no
        // flavor.
        AdPreference cfg = adConfig;
        return (cfg != null) ? cfg.flavor : null;
    }

    /**
     * Reads a string saved by cacheRemoteValue. Any failure gives null, including a
     * ClassCastException if the stored value is not a String; the apply methods then treat that
     * null like any other value.
     */
    @Nullable
    public static String getCachedString(String key) {
        try {
            return (String) PrefsUtils.getGlobalValue(key, "");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A null payload is saved as an empty string. Write failures are printed and otherwise
     * ignored, so the in-memory apply still happens.
     */
    private static void cacheRemoteValue(String key, String val) {
        try {
            PrefsUtils.putGlobalValue(key, val != null ? val : "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the fetched string before returning it, so the next init() starts from it. On an
     * exception, null is returned and nothing is saved. If a value had been applied before, that
     * null passes putIfChanged, is stored as the last value and then dropped by the empty check.
     * As a result, the next real payload counts as changed even if it equals the earlier one.
     */
    public static String readRemoteValue(FirebaseRemoteConfig rc, String key) {
        try {
            String payload = rc.getString(key);
            cacheRemoteValue(key, payload);
            return payload;
        } catch (Throwable e) {
            return null;
        }
    }

    private static void applyEvalString(String val) {
        if (putIfChanged(EvalConfig.EVAL_KEY, val)) {
            applyEvalConfig(val);
        }
    }

    private static void applyAdPreference(String val) {
        if (putIfChanged(AdPreference.AD_PREFERENCE_KEY, val)) {
            applyAdConfig(val);
        }
    }

    /**
     * Records val and returns true when it differs from the last value for the key.
     * TextUtils.equals treats two nulls as equal, so a null arriving before anything was applied
     * is skipped. Applying the same payload twice parses it only the first time.
     */
    private static boolean putIfChanged(String key, String val) {
        synchronized (lastApplied) {
            String previous = lastApplied.get(key);
            if (TextUtils.equals(previous, val)) {
                return false;
            }
            lastApplied.put(key, val);
            return true;
        }
    }

    /**
     * Empty input is ignored and keeps the old config. A parse result replaces cachedConfig, even
     * when that result is null. A parse exception leaves cachedConfig as it was, but the sniffing
     * step below still runs, with disabled settings. The resolver gets the host lists only when
     * enabled is true; a parsed config that is not enabled calls addHosts and markHostsBad with no
     * arguments.
     */
    private static void applyEvalConfig(String json) {
        if (TextUtils.isEmpty(json)) return;
        EvalConfig remoteConfig = null;
        try {
            remoteConfig = JsonUtils.fromJsonString(json, EvalConfig.class);
            cachedConfig = remoteConfig;
            if (remoteConfig != null && remoteConfig.sideIpSecure != null) {
                if (boolOrDefault(remoteConfig.sideIpSecure.enabled, false)) {
                    if (remoteConfig.sideIpSecure.overwriteDefault
                            && !TextUtils.isEmpty(remoteConfig.sideIpSecure.secureHost)) {
                        String newDomain = remoteConfig.sideIpSecure.secureHost;
                    }
                }
            }
            if (remoteConfig != null && remoteConfig.enabled != null && remoteConfig.enabled) {
                com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE
                        .addHosts(remoteConfig.backupEndPoints);
                if (remoteConfig.platforms != null && remoteConfig.platforms.android != null) {
                    com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE
                            .markHostsBad(remoteConfig.platforms.android.backupDomains);
                }
                com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE.updateHostIps(remoteConfig.hosts);
                com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE
                        .setEnabled(remoteConfig.hostsOverSystem);
            } else if (remoteConfig != null) {
                com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE.addHosts();
                com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE.markHostsBad();
            }

        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        // The normalization below writes into the object cachedConfig already holds, so the
        // getters see the filled values. Example: enabled true with only threads 4 becomes
        // stopCount 5, stopSeconds 300, threads 4. A missing or false enabled becomes enabled
        // false with all counts set to 0.
        SniffingSettings settings = (remoteConfig != null && remoteConfig.sniffing != null) ? remoteConfig.sniffing.android : null;
        if (settings == null || !Boolean.TRUE.equals(settings.enabled)) {
            settings = new SniffingSettings();
            settings.enabled = false;
            settings.stopCount = 0;
            settings.stopSeconds = 0;
            settings.threads = 0;
        } else {
            settings.enabled = true;
            settings.stopCount = intOrDefault(settings.stopCount, 5);
            settings.stopSeconds = intOrDefault(settings.stopSeconds, 300);
            settings.threads = intOrDefault(settings.threads, 2);
        }
        // Stores the normalized settings back, creating the sniffing holder if the payload lacked
        // one.
        if (remoteConfig != null) {
            if (remoteConfig.sniffing == null) {
                remoteConfig.sniffing = new SniffingConfig();
            }
            remoteConfig.sniffing.android = settings;
        }
        // Runs whether or not parsing succeeded, so the resolver always receives the sniffing
        // values just computed.
        try {
            com.melnovio.common.api.host.HttpsDnsResolver.INSTANCE.configure(
                    settings.enabled,
                    settings.stopCount,
                    settings.stopSeconds,
                    settings.threads
            );
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    // Parses the ad preference JSON and pushes its values to the app settings.
    private static void applyAdConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            AdPreference preference = JsonUtils.fromJsonString(json, AdPreference.class);
            // adConfig is replaced before anything else because findPatchData reads this field. A
            // null parse result also clears it and stops there.
            adConfig = preference;
            if (preference == null) {
                return;
            }
            applyPatchDefaults();

            // A missing fallback or enabled flag makes no AppSettings call. Enabled false resets
            // all three modes to 1; enabled true uses each given mode, with 1 for any that is
            // missing.
            RewardsFallback fallback = preference.rewardsFallback;
            if (fallback != null && fallback.enabled != null) {
                if (fallback.enabled) {
                    AppSettings.getInstance().onRetryConfig(
                            intOrDefault(fallback.earn2hAdMode, 1),
                            intOrDefault(fallback.earn1hAdMode, 1),
                            intOrDefault(fallback.earnConnAdMode, 1)
                    );
                } else {
                    AppSettings.getInstance().onRetryConfig(1, 1, 1);
                }
            }
            // Each timeout is passed on only when present; an absent field makes no call.
            if (preference.rewardsInterTimeoutSec != null) {
                AppSettings.getInstance().onStatusChanged(preference.rewardsInterTimeoutSec);
            }
            if (preference.rewardsVideoTimeoutSec != null) {
                AppSettings.getInstance().onPingChanged(preference.rewardsVideoTimeoutSec);
            }
            if (preference.connRewardsTimeoutSec != null) {
                AppSettings.getInstance().onLocalPortChanged(preference.connRewardsTimeoutSec);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Installs the new signal and cancels the previous one.
    private static void swapCancelSignal(@Nullable CancellationSignal replacement) {
        CancellationSignal previous;
        // Swapping under the class lock means two concurrent swaps each cancel a different
        // previous signal. cancel runs outside the lock, and its errors are ignored.
        synchronized (EvalConfigManager.class) {
            previous = cancelSignal;
            cancelSignal = replacement;
        }
        if (previous == null) return;
        try {
            previous.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when the chain's signal is already cancelled. On failure both listeners run:
     * the failure listener may schedule the next attempt with one fewer left, and the complete
     * listener returns early for the unsuccessful task.
     */
    private static void scheduleFetch(
            @NonNull CancellationSignal signal,
            int attemptsRemaining) {
        if (signal.isCanceled()) return;
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnFailureListener(exception ->
                        handleFetchError(attemptsRemaining, signal, exception)
                )
                .addOnCompleteListener(task ->
                        onFetchComplete(signal, task)
                );
    }

    /**
     * Finds the patch entry matching this device's code and passes it to AppSettings, even when it
     * is null because no rule matched; any exception is swallowed.
     */
    public static void applyPatchDefaults() {
        try {
            int deviceCode = DeviceInfoCache.getDeviceCode(FobApp.getAppContext());
            String payload = findPatchData(deviceCode);
            AppSettings.getInstance().onLanguageChanged(payload);
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the data of the first rule whose range contains versionCode; both bounds are
     * inclusive, a null bound leaves that side open, and null rules are skipped. Example: with
     * rules min 100 max 199 and min 150, code 160 gives the first rule's data, 250 gives the
     * second's, and 90 gives null.
     */
    @Nullable
    private static String findPatchData(int versionCode) {
        AdPreference cfg = adConfig;
        if (cfg == null || cfg.patchAppDefaults == null || cfg.patchAppDefaults.isEmpty()) {
            return null;
        }
        for (PatchRule rule : cfg.patchAppDefaults) {
            if (rule == null) {
                continue;
            }
            Integer min = rule.versionMin;
            Integer max = rule.versionMax;
            if (min != null && min > versionCode) {
                continue;
            }
            if (max != null && max < versionCode) {
                continue;
            }
            return rule.data;
        }
        return null;
    }

    /**
     * Shape of the network JSON, with keys set by SerializedName. The nullable wrapper fields let
     * the getters tell a missing value apart from false or 0.
     */
    private static class EvalConfig {
        public static final String EVAL_KEY = "tik_eval_network";
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("hosts")
        @Nullable
        public Map<String, String[]> hosts;
        @SerializedName("backupEndPoints")
        @Nullable
        public String[] backupEndPoints;
        @SerializedName("dns")
        @Nullable
        public String[] dns;
        /**
         * A primitive, so it cannot be null; applyEvalConfig passes it straight to the resolver's
         * setEnabled.
         */
        @SerializedName("hostsOverSystem")
        public boolean hostsOverSystem;
        @SerializedName("sniffing")
        @Nullable
        public SniffingConfig sniffing;
        @SerializedName("testUrls")
        @Nullable
        public String[] testUrls;
        @SerializedName("blockedTestLineIps")
        @Nullable
        public List<String> blockedTestLineIps;
        @SerializedName("joinLines")
        @Nullable
        public Boolean joinLines;
        @SerializedName("joinLineInitRetrySize")
        @Nullable
        public Integer joinLineInitRetrySize;
        @SerializedName("joinLineInitSize")
        @Nullable
        public Integer joinLineInitSize;
        @SerializedName("joinLineRealtimeRetrySize")
        @Nullable
        public Integer joinLineRealtimeRetrySize;
        @SerializedName("joinLineRealtimeSize")
        @Nullable
        public Integer joinLineRealtimeSize;
        @SerializedName("platforms")
        @Nullable
        public PlatformConfig platforms;
        /**
         * May be null; getFlavor turns a null into an empty string.
         */
        @SerializedName("flavor")
        public String flavor;
        @SerializedName("sideIpSecure")
        @Nullable
        public SideIpSecure sideIpSecure;
        @SerializedName("passTime")
        public long passTime;
    }

    /**
     * Holds arrays of IPs and domains; the shared INSTANCE is built with the no-argument
     * constructor, so both arrays start as null.
     */
    public static class DomainIpConfig {
        @SerializedName("ips")
        public String[] ips;
        @SerializedName("domains")
        public String[] domains;
        public static final DomainIpConfig INSTANCE = new DomainIpConfig();
    }

    public static class PlatformConfig {
        @SerializedName("android")
        @Nullable
        public AndroidHostConfig android;
    }

    public static class AndroidHostConfig {
        @SerializedName("qualityReportList")
        @Nullable
        public String[] qualityReportList;
        @SerializedName("backupDomains")
        @Nullable
        public String[] backupDomains;
    }

    /**
     * Shape of the ad preference JSON; applyAdConfig pushes each present field to AppSettings.
     */
    private static class AdPreference {
        public static final String AD_PREFERENCE_KEY = "tik_ad_preference";
        @SerializedName("flavor")
        @Nullable
        public String flavor;
        @SerializedName("rewardsFallback")
        @Nullable
        public RewardsFallback rewardsFallback;
        @SerializedName("rewardsInterTimeoutSec")
        @Nullable
        public Integer rewardsInterTimeoutSec;
        @SerializedName("rewardsVideoTimeoutSec")
        @Nullable
        public Integer rewardsVideoTimeoutSec;
        @SerializedName("connRewardsTimeoutSec")
        @Nullable
        public Integer connRewardsTimeoutSec;
        @SerializedName("patchAppDefaults")
        @Nullable
        public List<PatchRule> patchAppDefaults;
    }

    /**
     * One candidate in patchAppDefaults; findPatchData compares versionMin and versionMax with the
     * device code.
     */
    private static class PatchRule {
        @SerializedName("data")
        @Nullable
        public String data;
        @SerializedName("versionMin")
        @Nullable
        public Integer versionMin;
        @SerializedName("versionMax")
        @Nullable
        public Integer versionMax;
    }

    public static class SniffingConfig {
        @SerializedName("android")
        @Nullable
        public SniffingSettings android;
    }

    /**
     * Per-platform sniffing values. After applyEvalConfig, the instance held in the cache has
     * either enabled true with every count filled or enabled false with all counts 0.
     */
    public static class SniffingSettings {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("stopCount")
        @Nullable
        public Integer stopCount;
        @SerializedName("stopSeconds")
        @Nullable
        public Integer stopSeconds;
        @SerializedName("threads")
        @Nullable
        public Integer threads;

        /**
         * Used by applyEvalConfig to build the disabled defaults.
         */
        public SniffingSettings() {
        }

        public SniffingSettings(@Nullable Boolean enabled,
                                @Nullable Integer stopCount,
                                @Nullable Integer stopSeconds,
                                @Nullable Integer threads) {
            this.enabled = enabled;
            this.stopCount = stopCount;
            this.stopSeconds = stopSeconds;
            this.threads = threads;
        }
    }

    private static class SideIpSecure {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("overwriteDefault")
        public boolean overwriteDefault;
        @SerializedName("secureHost")
        public String secureHost;
    }

    /**
     * Ad modes for the three reward cases; applyAdConfig substitutes 1 for any missing mode when
     * the fallback is enabled.
     */
    private static class RewardsFallback {
        @SerializedName("enabled")
        @Nullable
        public Boolean enabled;
        @SerializedName("earn2hAdMode")
        @Nullable
        public Integer earn2hAdMode;
        @SerializedName("earn1hAdMode")
        @Nullable
        public Integer earn1hAdMode;
        @SerializedName("earnConnAdMode")
        @Nullable
        public Integer earnConnAdMode;
    }
}
