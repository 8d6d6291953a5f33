// Stand-in for the DNS servers the app asks: DNS-over-HTTPS (RFC 8484, application/dns-message) and
// plain DNS over UDP and TCP (RFC 1035), which the DNS benchmark queries through the local SOCKS port.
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;

/**
 * Answers A and AAAA questions from the "dns" table of data.json (name -> addresses) with the TTL
 * "dns_ttl"; a name not in the table is NXDOMAIN. GET takes the query in ?dns= (base64url), POST
 * in the body. Plain DNS answers the same on 127.0.0.1 at standin.dnsPort [18053], UDP and TCP.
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
        StandInServer.send(exchange, 200, "application/dns-message", answer(wire));
    }

    static byte[] answer(byte[] wire) throws IOException {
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
        return response.toWire();
    }

    static void serveUdp(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException ignored) {
                // a bad query gets no answer; a closed socket ends the loop
            }
        }
    }

    /** TCP: each message has a two-byte length before it. */
    static void serveTcp(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] reply = answer(query);
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            } catch (IOException ignored) {
                // next client
            }
        }
    }
}
