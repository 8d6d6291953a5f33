/*
 * Packages one call to DnsSpeedTester.queryTcpChecked as a deferred DnsSpeedTester.Task2. The
 * constructor captures the owning tester, the cancellation signal and the remaining arguments.
 * call() later invokes the method on that owner, returns its result and lets any Throwable
 * propagate to whoever runs the task.
 */
package com.melnovio.common.connect;

import android.os.CancellationSignal;

import java.net.SocketAddress;
import java.util.List;

/**
 * Holds the arguments for DnsSpeedTester.queryTcpChecked so the query can run later as a task.
 * call() passes every field unchanged.
 */
public final class PendingQuery implements DnsSpeedTester.Task2 {
    /**
     * call() invokes an instance method on this tester, so a null owner makes call() throw
     * NullPointerException.
     */
    public final DnsSpeedTester owner;
    public final CancellationSignal cancelSignal;
    public final String sql;
    public final int limit;
    public final SocketAddress address;
    public final String tag;
    public final int timeout;
    public final List pending;

    public PendingQuery(DnsSpeedTester owner, CancellationSignal cancelSignal, String sql, int limit, SocketAddress address, String tag, int timeout, List pending) {
        this.owner = owner;
        this.cancelSignal = cancelSignal;
        this.sql = sql;
        this.limit = limit;
        this.address = address;
        this.tag = tag;
        this.timeout = timeout;
        this.pending = pending;
    }

    @Override
    public final Object call() throws Throwable {
        return this.owner.queryTcpChecked(this.cancelSignal, this.sql, this.limit, this.address, this.tag, this.timeout, this.pending);
    }
}
