// Stand-in for the app's backend API server: the country/region/line list, from data.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The line list of data.json: "countriesFree" (countries whose regions are free) and
 * "countriesOthers" (VIP countries), each country with regions and each region with lines.
 */
public final class Lines {

    private Lines() {
    }

    static void install() {
        StandInServer.route("/line/category_country_region_v2", call -> {
            JsonObject reply = new JsonObject();
            reply.add("countriesFree", StandInServer.data.getAsJsonArray("countriesFree").deepCopy());
            reply.add("countriesOthers", StandInServer.data.getAsJsonArray("countriesOthers").deepCopy());
            return reply;
        });
        StandInServer.route("/line/category_country_region", call -> {
            JsonArray all = StandInServer.data.getAsJsonArray("countriesFree").deepCopy();
            all.addAll(StandInServer.data.getAsJsonArray("countriesOthers").deepCopy());
            JsonObject reply = new JsonObject();
            reply.add("countries", all);
            return reply;
        });
    }

    /** Every line of the data file, free countries first. */
    public static JsonArray allLines() {
        JsonArray lines = new JsonArray();
        for (String list : new String[]{"countriesFree", "countriesOthers"}) {
            for (JsonElement country : StandInServer.data.getAsJsonArray(list)) {
                for (JsonElement region : country.getAsJsonObject().getAsJsonArray("regions")) {
                    lines.addAll(region.getAsJsonObject().getAsJsonArray("lines"));
                }
            }
        }
        return lines;
    }

    /**
     * The detect addresses of the lines on this machine (each line has a loopback address of its
     * own, 127.0.0.10 and on), where the server answers the probe.
     */
    static Set<InetSocketAddress> detectAddresses() {
        Set<InetSocketAddress> addresses = new LinkedHashSet<>();
        for (JsonElement line : allLines()) {
            JsonObject l = line.getAsJsonObject();
            if (l.has("detectPort") && l.get("iPAddr").getAsString().startsWith("127.")) {
                addresses.add(new InetSocketAddress(l.get("iPAddr").getAsString(), l.get("detectPort").getAsInt()));
            }
        }
        return addresses;
    }
}
