/*
 * The setters only store settings in fields that each send() reads, so they take effect on the
 * next query. send works on a clone, so the caller's message gains no OPT or TSIG record.
 * sendAsync starts a daemon ResolveThread with this resolver, the query and the listener, and
 * returns a fresh Object as the query's id.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * A resolver like SimpleResolver whose transport is left to subclasses: send() builds the query,
 * hands its wire form to tcpSend or udpSend, then parses and checks the answer, retrying over TCP
 * when a UDP answer comes back truncated. Timeouts reach the subclass in milliseconds.
 */
public abstract class CustomResolver implements Resolver {

    /**
     * The server's address; the port is SimpleResolver.DEFAULT_PORT until setPort replaces it.
     */
    private InetSocketAddress address;
    private InetSocketAddress localAddress;
    private boolean useTCP;
    private boolean ignoreTruncation;
    private OPTRecord queryOPT;
    private TSIG tsig;
    /**
     * The default is 10 seconds.
     */
    private long timeoutMs = 10000;

    /**
     * The hostname is resolved once, here; if the lookup fails, construction throws
     * UnknownHostException.
     */
    protected CustomResolver(String hostname) throws UnknownHostException {
        address = new InetSocketAddress(InetAddress.getByName(hostname), SimpleResolver.DEFAULT_PORT);
    }

    protected abstract byte[] tcpSend(SocketAddress localhost, SocketAddress dns,
                                      byte[] query, long timeout) throws IOException;

    protected abstract byte[] udpSend(SocketAddress localhost, SocketAddress dns,
                                      byte[] query, int max, long timeout) throws IOException;

    @Override
    public void setPort(int port) {
        // Keeps the already resolved address and replaces only the port.
        address = new InetSocketAddress(address.getAddress(), port);
    }

    @Override
    public void setTCP(boolean flag) {
        useTCP = flag;
    }

    @Override
    public void setIgnoreTruncation(boolean flag) {
        ignoreTruncation = flag;
    }

    @Override
    public void setEDNS(int level) {
        setEDNS(level, 0, 0, null);
    }

    @Override
    public void setEDNS(int level, int payloadSize, int flags, List options) {
        // Only 0 (EDNS0) and -1 (EDNS off) are accepted.
        if (level != 0 && level != -1) {
            throw new IllegalArgumentException("invalid EDNS level - must be 0 or -1");
        }
        // A level of -1 clears queryOPT. A payloadSize of 0 picks
        // SimpleResolver.DEFAULT_EDNS_PAYLOADSIZE, so setEDNS(0) gives an EDNS0 record with the
        // default payload.
        queryOPT = level == -1 ? null : new OPTRecord(
                payloadSize == 0 ? SimpleResolver.DEFAULT_EDNS_PAYLOADSIZE : payloadSize, 0, level, flags, options);
    }

    @Override
    public void setTSIGKey(TSIG key) {
        tsig = key;
    }

    @Override
    public void setTimeout(int secs, int msecs) {
        // Multiplying by 1000L keeps the sum in long arithmetic; for example, setTimeout(5, 250)
        // gives 5250 ms.
        timeoutMs = secs * 1000L + msecs;
    }

    @Override
    public void setTimeout(int secs) {
        setTimeout(secs, 0);
    }

    @Override
    public Message send(Message query) throws IOException {
        // The clone keeps the additions below off the caller's message.
        Message q = (Message) query.clone();
        // An OPT record is added only when the query carries none of its own.
        if (queryOPT != null && q.getOPT() == null) {
            q.addRecord(queryOPT, Section.ADDITIONAL);
        }
        if (tsig != null) {
            // The query is signed before toWire so that the signature is in the bytes sent.
            tsig.apply(q, null);
        }
        byte[] out = q.toWire(Message.MAXLENGTH);
        // Without EDNS the classic 512-byte UDP limit applies; with EDNS, the OPT payload size is
        // both the limit here and the max passed to udpSend.
        int udpSize = queryOPT != null ? queryOPT.getPayloadSize() : 512;
        // For example, a 600-byte query with no OPT record goes straight to TCP.
        boolean tcp = useTCP || out.length > udpSize;
        while (true) {
            byte[] in = tcp ? tcpSend(localAddress, address, out, timeoutMs)
                    : udpSend(localAddress, address, out, udpSize, timeoutMs);
            // Anything shorter than the fixed 12-byte DNS header cannot be parsed.
            if (in.length < Header.LENGTH) {
                throw new WireParseException("invalid DNS header - too short");
            }
            Message response = new Message(in);
            // An answer whose id differs from the query's is rejected, not retried.
            if (response.getHeader().getID() != q.getHeader().getID()) {
                throw new WireParseException("invalid message id");
            }
            if (tsig != null) {
                // The answer is checked against the TSIG record of the signed query.
                tsig.verify(response, in, q.getTSIG());
            }
            // A truncated UDP answer sets tcp and loops once more. On that pass tcp is true, so
            // this branch cannot repeat, and the query is sent at most twice.
            if (!tcp && !ignoreTruncation && response.getHeader().getFlag(Flags.TC)) {
                tcp = true;
                continue;
            }
            return response;
        }
    }

    @Override
    public Object sendAsync(Message query, ResolverListener listener) {
        Object id = new Object();
        // As a daemon thread, a pending lookup does not keep the JVM alive.
        Thread thread = new ResolveThread(this, query, id, listener);
        thread.setDaemon(true);
        thread.start();
        return id;
    }
}
