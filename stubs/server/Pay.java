// Stand-in for the app's backend API server: the goods on sale, Google Play charge checks and the
// official web links.
package server;

import com.android.billingclient.api.StandInStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /goods lists the goods of data.json of the type asked for (prices in hundredths). /charges/play
 * checks a purchase the way a server checks Play's signature: only one signed by the billing
 * stand-in's store passes. The purchase token stays with the first account that sends it; a valid
 * one makes that account VIP until purchase time plus the goods' service days, and the answer
 * names the owning account. An expired subscription is refused.
 */
public final class Pay {
    private static final Map<String, String> owners = new ConcurrentHashMap<>();

    private Pay() {
    }

    static void install() {
        StandInServer.route("/goods", call -> {
            JsonObject reply = new JsonObject();
            reply.add("goods", goods(call.param("type")));
            return reply;
        });
        StandInServer.route("/charges/play", Pay::charge);
        StandInServer.route("/app/links", call -> {
            String site = "https://" + call.header("Host");
            JsonObject links = new JsonObject();
            links.addProperty("payment", site + "/pay");
            links.addProperty("account_center", site + "/account");
            links.addProperty("forget_password", site + "/password");
            links.addProperty("signup", site + "/signup");
            links.addProperty("verify_email", site + "/verify");
            JsonObject reply = new JsonObject();
            reply.add("links", links);
            return reply;
        });
    }

    /** The goods of data.json whose "type" is the one asked for. */
    private static JsonArray goods(String type) {
        JsonArray goods = new JsonArray();
        for (JsonElement g : StandInServer.data.getAsJsonArray("goods")) {
            if (g.getAsJsonObject().get("type").getAsString().equals(type)) {
                goods.add(g.deepCopy());
            }
        }
        return goods;
    }

    private static JsonObject charge(StandInServer.Call call) throws StandInServer.ApiError {
        Accounts.Account account = call.account();
        String json = call.param("purchase");
        if (!StandInStore.verify(json, call.param("signature"))) {
            throw new StandInServer.ApiError(40001, "purchase signature invalid");
        }
        JsonObject purchase = JsonParser.parseString(json).getAsJsonObject();
        String productId = purchase.get("productId").getAsString();
        JsonObject good = null;
        for (JsonElement g : StandInServer.data.getAsJsonArray("goods")) {
            if (g.getAsJsonObject().get("google_product_id").getAsString().equals(productId)) {
                good = g.getAsJsonObject();
            }
        }
        if (good == null) {
            throw new StandInServer.ApiError(40002, "unknown product " + productId);
        }
        long expireAt = purchase.get("purchaseTime").getAsLong() / 1000 + good.get("service_days").getAsLong() * 86400;
        if (expireAt <= System.currentTimeMillis() / 1000) {
            throw new StandInServer.ApiError(40003, "subscription expired");
        }
        String owner = owners.computeIfAbsent(purchase.get("purchaseToken").getAsString(), t -> account.username);
        Accounts.setVip(owner, expireAt);
        JsonObject reply = new JsonObject();
        reply.addProperty("user_id", Accounts.find(owner).id);
        reply.addProperty("expire_at", String.valueOf(expireAt));
        return reply;
    }
}
