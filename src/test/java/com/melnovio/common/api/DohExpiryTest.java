/*
 * Drives a DohResolver against a local HTTP server that answers each DNS-over-HTTPS GET with one A
 * record for the asked name, carrying whatever address the test holds at that moment, and counts
 * the queries. The cached record lives in HttpsDnsResolver.INSTANCE, which outlives each test, so
 * setUp clears it. The test makes the record older by moving its updateTime back instead of
 * waiting. The query count then tells whether a lookup was served from the cache or reached the
 * server.
 */
package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.api.dns.DohDnsCache;
import com.melnovio.common.api.dns.DohResolver;
import com.melnovio.common.api.host.HttpsDnsResolver;
import com.melnovio.common.api.host.PrimaryHostManager;
import com.sun.net.httpserver.HttpServer;
import com.tordevio.core.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * DNS over HTTPS with the host service's cache: an answer is reused while fresh, asked again once
 * it is older than 30 minutes, and kept in the preferences.
 */
@RunWith(AppTestRunner.class)
public class DohExpiryTest {
    private static final String HOST = "api.standin.test";
    private HttpServer server;
    /**
     * Raised once for each request the server handles, that is, once for each lookup that missed
     * the cache.
     */
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * between lookups.
     */
    private volatile String address = "10.0.0.7";

    @Before
    public void setUp() throws Exception {
        // Clearing the process-wide cache makes the first lookup a miss, so the query count starts
        // at exactly one.
        HttpsDnsResolver.INSTANCE.clearCache();
        server = ApiTests.http(exchange -> {
            queries.incrementAndGet();
            String query = exchange.getRequestURI().getRawQuery();
            // A GET query carries the wire-format message base64url-encoded in the dns parameter,
            // and the regex keeps only that parameter's value wherever it sits among the others.
            Message request = new Message(Base64.getUrlDecoder().decode(query.replaceAll("(^|.*&)dns=([^&]*).*", "$2")));
            // The reply reuses the request's ID and sets QR so the resolver takes it as the answer
            // to its own query.
            Message response = new Message(request.getHeader().getID());
            response.getHeader().setFlag(Flags.QR);
            Record question = request.getQuestion();
            response.addRecord(question, Section.QUESTION);
            // The TTL is 60 seconds, yet the 29-minute check below expects the answer still
            // cached, so this TTL does not decide expiry.
            response.addRecord(new ARecord(question.getName(), question.getDClass(), 60,
                    InetAddress.getByName(address)), Section.ANSWER);
            ApiTests.send(exchange, 200, "application/dns-message", response.toWire());
        });
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private DohResolver resolver() {
        // A new resolver for each call, pointed at the local server with GET requests and IPv6
        // off.
        return new DohResolver.Builder().client(new OkHttpClient())
                .includeIPv6(false)
                .post(false)
                .url(HttpUrl.get("http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query"))
                .build();
    }

    /**
     * Makes the cached record look older by the given minutes. findRecord has to return a record,
     * so call this only after a lookup has filled the cache.
     */
    private static void age(long minutes) {
        DohDnsCache.DnsAddress record = HttpsDnsResolver.INSTANCE.findRecord(HOST);
        record.updateTime -= TimeUnit.MINUTES.toMillis(minutes);
    }

    @Test
    public void answerIsCachedUntilItExpires() throws Exception {
        DohResolver resolver = resolver();
        List<InetAddress> first = resolver.lookup(HOST);
        assertEquals(Collections.singletonList(InetAddress.getByName("10.0.0.7")), first);
        assertEquals(1, queries.get());

        // Fresh (29 minutes old): served from the cache.
        age(29);
        // If a lookup reaches the server, it now returns an address different from the cached one,
        // which shows where each answer came from.
        address = "10.0.0.8";
        assertEquals(first, resolver.lookup(HOST));
        assertEquals(1, queries.get());

        // Expired (over 30 minutes old): asked again.
        age(2);
        // The record is now 31 minutes old (29 + 2), past the 30-minute limit, so the server is
        // asked and the new address comes back.
        assertEquals(Collections.singletonList(InetAddress.getByName("10.0.0.8")), resolver.lookup(HOST));
        assertEquals(2, queries.get());

        // The record is saved in the preferences and read back with its addresses.
        assertTrue(((String) PrefsUtils.getGlobalValue(DohDnsCache.DNS_INFO_KEY, "")).contains("10.0.0.8"));
        assertEquals(Collections.singletonList(InetAddress.getByName("10.0.0.8")),
                new PrimaryHostManager().getDnsRecord(HOST).dnsAddress);
    }
}
