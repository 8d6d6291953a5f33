// Stand-in for the app's backend API server: server notifications, the latest release (update
// info), the per-app routing rules and user feedback.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * /app/notifications lists the notifications (data.json "notifications" plus those a test posts
 * with {@link #post}) that the caller's account has not yet marked; /app/notifications/{id}/read
 * marks one. /app/update-info answers the latest release (data.json "update", replaced by a test's
 * {@link #publishUpdate}). /app/rules answers data.json "rules". /app/feedbacks keeps what a user
 * sends, with the sending account (when logged in), for {@link #feedbacks}; an empty text is
 * refused.
 */
public final class Notices {
    private static final List<JsonObject> posted = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Set<Integer>> readByAccount = new ConcurrentHashMap<>();
    private static final List<JsonObject> feedbacks = new CopyOnWriteArrayList<>();
    private static final AtomicInteger nextId = new AtomicInteger(9000);
    private static volatile JsonObject publishedUpdate;

    private Notices() {
    }

    static void install() {
        StandInServer.route("/app/notifications", Notices::notifications);
        StandInServer.route("/app/notifications/*/*", Notices::mark);
        StandInServer.route("/app/update-info", call -> {
            JsonObject reply = new JsonObject();
            JsonObject update = publishedUpdate != null ? publishedUpdate : StandInServer.data.getAsJsonObject("update");
            reply.add("update_info", update == null ? null : update.deepCopy());
            return reply;
        });
        StandInServer.route("/app/rules", call -> {
            JsonObject rules = StandInServer.data.getAsJsonObject("rules");
            return rules == null ? new JsonObject() : rules.deepCopy();
        });
        StandInServer.route("/app/feedbacks", Notices::feedback);
    }

    /** Posts a notification to every account (type "user_message" or "upload_log"); returns its id. */
    public static int post(String type, String title, String content) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId.incrementAndGet());
        n.addProperty("type", type);
        n.addProperty("title", title);
        n.addProperty("content", content);
        posted.add(n);
        return n.get("id").getAsInt();
    }

    /** Makes a new release the latest one. */
    public static void publishUpdate(int version, boolean forceUpgrade, String whatsNew) {
        JsonObject update = new JsonObject();
        update.addProperty("version", version);
        update.addProperty("force_upgrade", forceUpgrade);
        update.addProperty("whatsnew", whatsNew);
        publishedUpdate = update;
    }

    /** Whether the account has marked the notification read. */
    public static boolean isRead(int accountId, int notificationId) {
        Set<Integer> read = readByAccount.get(accountId);
        return read != null && read.contains(notificationId);
    }

    /** The feedback received so far: content, email and account (the user name, or null). */
    public static List<JsonObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    private static List<JsonObject> all() {
        List<JsonObject> list = new ArrayList<>();
        JsonArray configured = StandInServer.data.getAsJsonArray("notifications");
        if (configured != null) {
            for (JsonElement e : configured) {
                list.add(e.getAsJsonObject());
            }
        }
        list.addAll(posted);
        return list;
    }

    private static JsonObject notifications(StandInServer.Call call) throws StandInServer.ApiError {
        Accounts.Account account = call.account();
        JsonArray unread = new JsonArray();
        for (JsonObject n : all()) {
            if (!isRead(account.id, n.get("id").getAsInt())) {
                unread.add(n.deepCopy());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("notifications", unread);
        return reply;
    }

    private static JsonObject mark(StandInServer.Call call) throws StandInServer.ApiError {
        Accounts.Account account = call.account();
        int id;
        try {
            id = Integer.parseInt(call.args.get(0));
        } catch (NumberFormatException e) {
            throw new StandInServer.ApiError(400, "bad notification id: " + call.args.get(0));
        }
        if (!"read".equals(call.args.get(1))) {
            throw new StandInServer.ApiError(400, "unknown action: " + call.args.get(1));
        }
        boolean known = false;
        for (JsonObject n : all()) {
            known |= n.get("id").getAsInt() == id;
        }
        if (!known) {
            throw new StandInServer.ApiError(404, "no notification " + id);
        }
        readByAccount.computeIfAbsent(account.id, k -> ConcurrentHashMap.newKeySet()).add(id);
        return new JsonObject();
    }

    private static JsonObject feedback(StandInServer.Call call) throws StandInServer.ApiError {
        String account;
        try {
            account = call.account().username;
        } catch (StandInServer.ApiError notLoggedIn) {
            account = null;
        }
        String content = call.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw new StandInServer.ApiError(422, "feedback content is empty");
        }
        JsonObject f = new JsonObject();
        f.addProperty("content", content);
        f.addProperty("email", call.param("email"));
        f.addProperty("account", account);
        feedbacks.add(f);
        return new JsonObject();
    }
}
