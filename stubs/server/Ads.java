// Stand-in for the app's backend API server: the ad config, ad-click reports, server-checked
// rewards and the report and log-file uploads.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /app/ads answers the ad config of ads.json. Reports (/log, /log/connection-info), ad-click
 * reports (/app/ads/report) and uploaded log files (/log/file) are kept in memory so a test can
 * read them back. A reward is granted by /google/reward(-daily) to a known account once per custom
 * data, up to {@link #MAX_REWARDS_A_DAY} a day (UTC), the daily one once a day; the answer carries
 * the account's count of the day, its user info (Accounts) the day's granted time.
 */
public final class Ads {
    /** Reward lengths the server grants, in seconds. */
    static final int REWARD_SECONDS = 3600;
    static final int DAILY_REWARD_SECONDS = 7200;
    /** Rewards an account is granted a day (the app's own count of them goes to 20 as well). */
    static final int MAX_REWARDS_A_DAY = 20;

    /** An account's rewards of one day: how many, their time, whether the daily one is among them. */
    static final class RewardDay {
        final String day;
        int count;
        long seconds;
        boolean daily;

        RewardDay(String day) {
            this.day = day;
        }
    }

    /** One stored report: its store and key-values. */
    public static final class Report {
        public final String store;
        public final Map<String, String> kv;

        Report(String store, Map<String, String> kv) {
            this.store = store;
            this.kv = kv;
        }
    }

    private static final List<Report> reports = new ArrayList<>();
    private static final List<String> adReports = new ArrayList<>();
    private static final List<String> logFiles = new ArrayList<>();
    private static final Set<String> claimed = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, RewardDay> rewardDays = new ConcurrentHashMap<>();

    private Ads() {
    }

    private static volatile JsonObject config;

    /** Test hook: /app/ads answers this config instead of ads.json (null: ads.json again). */
    public static void serveConfig(JsonObject adConfig) {
        config = adConfig;
    }

    static void install() {
        StandInServer.route("/app/ads", call -> {
            if (config != null) return config;
            try (InputStream in = new FileInputStream(StandInServer.file("ads.json"))) {
                return JsonParser.parseString(new String(StandInServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        });
        StandInServer.route("/app/ads/report", call -> {
            synchronized (adReports) {
                adReports.add(call.param("ad_id"));
            }
            return null;
        });
        StandInServer.route("/google/reward", call -> reward(call, false));
        StandInServer.route("/google/reward-daily", call -> reward(call, true));
        StandInServer.route("/log", call -> {
            storeLogs(call.param("store"), call.body().get("logs"));
            return null;
        });
        StandInServer.route("/log/connection-info", call -> {
            Map<String, String> kv = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : call.body().entrySet()) {
                kv.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
            synchronized (reports) {
                reports.add(new Report("connection-info", kv));
            }
            return null;
        });
        StandInServer.route("/log/file", call -> {
            String name = call.fileName();
            if (name == null) {
                throw new StandInServer.ApiError(400, "no file");
            }
            synchronized (logFiles) {
                logFiles.add(name);
            }
            return null;
        });
    }

    /** The account's rewards of today (UTC). */
    static RewardDay today(Accounts.Account account) {
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        return rewardDays.compute(account.id, (id, d) -> d == null || !d.day.equals(day) ? new RewardDay(day) : d);
    }

    private static JsonObject reward(StandInServer.Call call, boolean daily) throws StandInServer.ApiError {
        Accounts.Account account = call.account();
        String customData = call.param("custom_data");
        RewardDay today = today(account);
        JsonObject data = new JsonObject();
        synchronized (today) {
            // period_count: the rewards of the day before this one
            int before = today.count;
            boolean rewarded = customData != null && !customData.isEmpty() && before < MAX_REWARDS_A_DAY
                    && !(daily && today.daily) && claimed.add(customData);
            int seconds = rewarded ? (daily ? DAILY_REWARD_SECONDS : REWARD_SECONDS) : 0;
            if (rewarded) {
                today.count++;
                today.seconds += seconds;
                today.daily |= daily;
            }
            data.addProperty("reward_type", daily ? 1 : 0);
            data.addProperty("rewarded", rewarded);
            data.addProperty("service_second", seconds);
            data.addProperty("period_count", before);
            data.addProperty("max_count", MAX_REWARDS_A_DAY);
            data.addProperty("is_reward_second_max", before >= MAX_REWARDS_A_DAY);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static void storeLogs(String store, JsonElement logs) {
        if (logs == null || !logs.isJsonArray()) {
            return;
        }
        for (JsonElement log : logs.getAsJsonArray()) {
            Map<String, String> kv = new HashMap<>();
            JsonElement pairs = log.getAsJsonObject().get("kv");
            if (pairs != null && pairs.isJsonArray()) {
                for (JsonElement p : (JsonArray) pairs) {
                    JsonObject o = p.getAsJsonObject();
                    JsonElement v = o.get("value");
                    kv.put(o.get("key").getAsString(), v == null || v.isJsonNull() ? null : v.getAsString());
                }
            }
            synchronized (reports) {
                reports.add(new Report(store, kv));
            }
        }
    }

    /** Reports received so far, oldest first. */
    public static List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** Ad ids of the ad-click reports received so far. */
    public static List<String> adReports() {
        synchronized (adReports) {
            return new ArrayList<>(adReports);
        }
    }

    /** Names of the log files uploaded so far. */
    public static List<String> logFiles() {
        synchronized (logFiles) {
            return new ArrayList<>(logFiles);
        }
    }
}
