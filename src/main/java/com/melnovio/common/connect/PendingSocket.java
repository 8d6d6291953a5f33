/*
 * Packages one call to the static DnsSpeedTester.queryTcpRecord as a deferred
 * DnsSpeedTester.Task2. The arguments are fixed at construction, and the query runs only when
 * call() is invoked. The constructor stores the list, callback and latch references without
 * copying, so the query acts on the same objects the creator holds.
 */
package com.melnovio.common.connect;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the arguments for DnsSpeedTester.queryTcpRecord so the record query can run later as a
 * task. call() passes every field unchanged.
 */
public final class PendingSocket implements DnsSpeedTester.Task2 {
    public final int port;
    public final SocketAddress socketAddress;
    public final String host;
    public final int ttl;
    public final String name;
    public final List list;
    public final DnsSpeedTester.BenchmarkResult callback;
    public final CountDownLatch latch;

    public PendingSocket(int port, SocketAddress socketAddress, String host, int ttl, String name, List list, DnsSpeedTester.BenchmarkResult callback, CountDownLatch latch) {
        this.port = port;
        this.socketAddress = socketAddress;
        this.host = host;
        this.ttl = ttl;
        this.name = name;
        this.list = list;
        this.callback = callback;
        this.latch = latch;
    }

    @Override
    public final Object call() throws Throwable {
        // The call is static, so unlike PendingQuery no tester instance is captured or needed.
        return DnsSpeedTester.queryTcpRecord(this.port, this.socketAddress, this.host, this.ttl, this.name, this.list, this.callback, this.latch);
    }
}
