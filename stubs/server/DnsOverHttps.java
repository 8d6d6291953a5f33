// Stand-in for the DNS-over-HTTPS resolver the app asks (RFC 8484, application/dns-message).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Base64;

/**
 * Answers A and AAAA questions from the "dns" table of data.json (name -> addresses) with the TTL
 * "dns_ttl"; a name not in the table is NXDOMAIN. GET takes the query in ?dns= (base64url), POST
 * in the body.
 */
final class DnsOverHttps {

    private DnsOverHttps() {
    }

    static void answer(HttpExchange exchange) throws Exception {
        byte[] wire;
        if ("POST".equals(exchange.getRequestMethod())) {
            wire = StandInServer.readAll(exchange.getRequestBody());
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            String dns = query == null ? "" : query.replaceAll("(^|.*&)dns=([^&]*).*", "$2");
            wire = Base64.getUrlDecoder().decode(dns);
        }
        Message request = new Message(wire);
        Message response = new Message(request.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (request.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        Record question = request.getQuestion();
        response.addRecord(question, Section.QUESTION);
        JsonObject table = StandInServer.data.getAsJsonObject("dns");
        String name = question.getName().toString(true).toLowerCase();
        if (!table.has(name)) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else {
            long ttl = StandInServer.data.get("dns_ttl").getAsLong();
            for (JsonElement address : table.getAsJsonArray(name)) {
                InetAddress ip = InetAddress.getByName(address.getAsString());
                if (question.getType() == Type.A && ip instanceof Inet4Address) {
                    response.addRecord(new ARecord(question.getName(), question.getDClass(), ttl, ip), Section.ANSWER);
                } else if (question.getType() == Type.AAAA && !(ip instanceof Inet4Address)) {
                    response.addRecord(new AAAARecord(question.getName(), question.getDClass(), ttl, ip), Section.ANSWER);
                }
            }
        }
        StandInServer.send(exchange, 200, "application/dns-message", response.toWire());
    }
}
