// Stand-in for the app's backend API server: the connect calls. Each picks lines of data.json for
// the asked region and protocol and hands back their proxy config; disconnect ends the session.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lines a free account may use are the isFree ones; a VIP account may use all. A line's proxy
 * listens at its iPAddr and detectPort (or "proxyPort" when the line has one); the password of a
 * connection is made for it. Protocol codes of a config: 0 SS, 1 GTS, 3 SSW, 5 Trojan. "auto" uses
 * the line's "protocol" when the app offers it (available_proto), else SS.
 */
public final class Connect {

    /** An open connection: its session id, the account and its lines. */
    public static final class Session {
        public final String id;
        public final String username;
        public final List<Integer> lineIds;
        public final long startedAt = System.currentTimeMillis();

        Session(String id, String username, List<Integer> lineIds) {
            this.id = id;
            this.username = username;
            this.lineIds = lineIds;
        }
    }

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private Connect() {
    }

    /** The connections not yet ended. */
    public static List<Session> openSessions() {
        return new ArrayList<>(sessions.values());
    }

    static void install() {
        StandInServer.route("/line/connectmultiple", call -> {
            Accounts.Account account = call.account();
            int count = Math.max(1, intParam(call, "lineCount", 1));
            List<JsonObject> lines = pick(call, account, regionParam(call));
            JsonArray configs = new JsonArray();
            List<Integer> ids = new ArrayList<>();
            for (JsonObject line : lines.subList(0, Math.min(count, lines.size()))) {
                configs.add(config(call, line, UUID.randomUUID().toString()));
                ids.add(line.get("id").getAsInt());
            }
            open(null, account, ids);
            JsonObject reply = new JsonObject();
            reply.add("configs", configs);
            return reply;
        });
        StandInServer.route("/line/connectregion", call -> single(call, regionParam(call)));
        StandInServer.route("/line/connectfree", call -> single(call, 0));
        StandInServer.route("/line/connect/*", call -> {
            int id = Integer.parseInt(call.args.get(0));
            if (id == 0) {
                return single(call, 0);
            }
            Accounts.Account account = call.account();
            for (JsonObject line : usable(account, 0)) {
                if (line.get("id").getAsInt() == id) {
                    return connectInfo(call, account, line);
                }
            }
            throw new StandInServer.ApiError(40401, "line " + id + " is not available");
        });
        StandInServer.route("/line/disconnect/*", call -> {
            Accounts.Account account = call.account();
            String session = call.param("boostSession");
            int lineId = Integer.parseInt(call.args.get(0));
            Session ended = session == null ? null : sessions.get(session);
            if (ended == null) {
                // a multi-line connection has no server session: the account's one that holds the
                // line, or a line at its address (the app names a line by the address it connected to)
                String addr = address(lineId);
                for (Session s : sessions.values()) {
                    if (s.username.equals(account.username) && (s.lineIds.contains(lineId) || lineId < 0
                            || s.lineIds.stream().anyMatch(id -> addr != null && addr.equals(address(id))))) {
                        ended = s;
                        break;
                    }
                }
            }
            if (ended == null || !ended.username.equals(account.username)) {
                throw new StandInServer.ApiError(40402, "no open connection");
            }
            sessions.remove(ended.id);
            JsonObject reply = new JsonObject();
            reply.addProperty("duration", (System.currentTimeMillis() - ended.startedAt) / 1000);
            return reply;
        });
    }

    /** The iPAddr of a line of the data file, or null. */
    private static String address(int lineId) {
        for (JsonElement line : Lines.allLines()) {
            if (line.getAsJsonObject().get("id").getAsInt() == lineId) {
                return line.getAsJsonObject().get("iPAddr").getAsString();
            }
        }
        return null;
    }

    private static Object single(StandInServer.Call call, int regionId) throws Exception {
        Accounts.Account account = call.account();
        return connectInfo(call, account, pick(call, account, regionId).get(0));
    }

    private static JsonObject connectInfo(StandInServer.Call call, Accounts.Account account, JsonObject line) {
        String session = UUID.randomUUID().toString();
        JsonObject config = config(call, line, session);
        List<Integer> ids = new ArrayList<>();
        ids.add(line.get("id").getAsInt());
        open(session, account, ids);
        JsonObject reply = new JsonObject();
        reply.addProperty("boostSession", session);
        reply.addProperty("lineID", line.get("id").getAsInt());
        reply.addProperty("lineName", line.get("name").getAsString());
        reply.addProperty("protoName", protoName(config.get("proto").getAsInt()));
        reply.addProperty("supportBT", false);
        reply.add("config", config);
        return reply;
    }

    private static void open(String session, Accounts.Account account, List<Integer> ids) {
        String id = session != null ? session : "multi-" + UUID.randomUUID();
        sessions.put(id, new Session(id, account.username, ids));
    }

    private static int intParam(StandInServer.Call call, String name, int def) {
        String v = call.param(name);
        return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v);
    }

    private static int regionParam(StandInServer.Call call) {
        return intParam(call, "regionID", 0);
    }

    private static Set<Integer> ids(StandInServer.Call call, String name) {
        Set<Integer> set = new HashSet<>();
        JsonElement e = call.body().get(name);
        if (e != null && e.isJsonArray()) {
            for (JsonElement id : e.getAsJsonArray()) {
                set.add(id.getAsInt());
            }
        }
        return set;
    }

    /** The account's lines of the region (0 = every region). */
    private static List<JsonObject> usable(Accounts.Account account, int regionId) throws StandInServer.ApiError {
        List<JsonObject> lines = new ArrayList<>();
        boolean regionFound = regionId == 0;
        for (String list : new String[]{"countriesFree", "countriesOthers"}) {
            for (JsonElement country : StandInServer.data.getAsJsonArray(list)) {
                for (JsonElement r : country.getAsJsonObject().getAsJsonArray("regions")) {
                    JsonObject region = r.getAsJsonObject();
                    if (regionId != 0 && region.get("regionId").getAsInt() != regionId) continue;
                    regionFound = true;
                    for (JsonElement l : region.getAsJsonArray("lines")) {
                        JsonObject line = l.getAsJsonObject();
                        if (account.isVip() || line.get("isFree").getAsBoolean()) lines.add(line);
                    }
                }
            }
        }
        if (!regionFound) throw new StandInServer.ApiError(40403, "no region " + regionId);
        if (lines.isEmpty()) throw new StandInServer.ApiError(40301, "this region is for VIP users");
        return lines;
    }

    /** Usable lines minus exclude_line, those in available_line first, then by load. */
    private static List<JsonObject> pick(StandInServer.Call call, Accounts.Account account, int regionId) throws StandInServer.ApiError {
        List<JsonObject> lines = usable(account, regionId);
        Set<Integer> exclude = ids(call, "exclude_line");
        Set<Integer> available = ids(call, "available_line");
        List<JsonObject> left = new ArrayList<>();
        for (JsonObject line : lines) {
            if (!exclude.contains(line.get("id").getAsInt())) left.add(line);
        }
        if (left.isEmpty()) throw new StandInServer.ApiError(40404, "no line available");
        left.sort(Comparator.<JsonObject>comparingInt(l -> available.contains(l.get("id").getAsInt()) ? 0 : 1)
                .thenComparingInt(l -> l.has("load") ? l.get("load").getAsInt() : 0));
        return left;
    }

    private static String protoName(int code) {
        return code == 1 ? "GTS" : code == 3 ? "SSW" : code == 5 ? "Trojan" : "SS";
    }

    private static int protoCode(StandInServer.Call call, JsonObject line) {
        String asked = call.param("proto") == null ? "auto" : call.param("proto");
        if ("auto".equalsIgnoreCase(asked)) {
            asked = line.has("protocol") ? line.get("protocol").getAsString() : "SS";
            JsonElement offered = call.body().get("available_proto");
            if (offered != null && offered.isJsonArray() && !offered.toString().toUpperCase().contains("\"" + asked.toUpperCase() + "\"")) {
                asked = "SS";
            }
        }
        switch (asked.toUpperCase()) {
            case "GTS":
                return 1;
            case "SSW":
                return 3;
            case "TROJAN":
                return 5;
            default:
                return 0;
        }
    }

    /** ConnectInfo.Config of one line for one connection. */
    private static JsonObject config(StandInServer.Call call, JsonObject line, String session) {
        int proto = protoCode(call, line);
        String ip = line.get("iPAddr").getAsString();
        int port = line.has("proxyPort") ? line.get("proxyPort").getAsInt() : line.get("detectPort").getAsInt();
        String password = session.replace("-", "").substring(0, 16);
        String domain = line.has("domain") ? line.get("domain").getAsString() : "";
        JsonElement methods = call.body().get("methods");
        String method = methods != null && methods.isJsonArray() && methods.getAsJsonArray().size() > 0
                ? methods.getAsJsonArray().get(0).getAsString() : "aes-256-gcm";
        JsonObject boost = new JsonObject();
        boost.addProperty("server", ip);
        boost.addProperty("server_port", port);
        boost.addProperty("password", password);
        boost.addProperty("method", method);
        boost.addProperty("host", domain.isEmpty() ? ip : domain);
        boost.addProperty("timeout", 600);
        boost.addProperty("line_id", line.get("id").getAsString());
        JsonObject config = new JsonObject();
        config.addProperty("proto", proto);
        config.addProperty("host", ip);
        if (proto == 3) {
            String url = line.has("sswURL") && !line.get("sswURL").getAsString().isEmpty() ? line.get("sswURL").getAsString() : "/ws";
            boost.addProperty("url", url);
            boost.addProperty("username", session);
            boost.addProperty("enableMpx", "true".equals(call.param("enableMpx")));
            config.add("SSWConf", boost);
        } else if (proto == 5) {
            JsonObject trojan = new JsonObject();
            trojan.addProperty("run_type", "client");
            trojan.addProperty("remote_addr", ip);
            trojan.addProperty("remote_port", port);
            JsonArray pw = new JsonArray();
            pw.add(password);
            trojan.add("password", pw);
            JsonObject ssl = new JsonObject();
            ssl.addProperty("sni", domain.isEmpty() ? ip : domain);
            ssl.addProperty("verify", false);
            trojan.add("ssl", ssl);
            JsonObject ws = new JsonObject();
            ws.addProperty("enabled", true);
            ws.addProperty("path", "/ws");
            ws.addProperty("host", domain.isEmpty() ? ip : domain);
            trojan.add("websocket", ws);
            config.addProperty("inJson", trojan.toString());
            config.add("trojanConf", boost);
        } else if (proto == 1) {
            JsonObject gts = new JsonObject();
            gts.addProperty("addr", ip + ":" + port);
            gts.addProperty("password", password);
            gts.addProperty("token", session);
            gts.addProperty("headerKey", password.substring(0, 8));
            gts.addProperty("mtu", "1400");
            gts.addProperty("net", "10.55.0.2/24");
            gts.addProperty("proto", "UDP");
            config.addProperty("inJson", gts.toString());
            config.add("GTSConf", boost);
        } else {
            config.add("SSConf", boost);
        }
        return config;
    }
}
