/*
 * Carries the outcome of one request or host probe: timings, error, cancel and connect flags, tag,
 * payload and the addresses involved. The success and failure factories produce finished snapshots
 * with the elapsed time computed. fillFromCall then copies the host, cancel state and last address
 * from an OkHttp Call. Instances are mutable.
 */
package com.melnovio.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import okhttp3.Call;
import okhttp3.OkUtils;

public class RequestSnapshot {
    /**
     * Shared mutable instance with no timings and no error, so isSuccess is true on it while
     * isFinished is false. Setters called on it affect every holder.
     */
    public static final RequestSnapshot DEFAULT = new RequestSnapshot();
    private boolean finished = false;
    private Object tag;
    private long startMs;
    private long endMs;
    private long elapsedMs;
    private Object payload;
    private Throwable error;
    private boolean canceled = false;
    private boolean connected;
    /**
     * testHostname comes from the call's URL via fillFromCall, while testTargetHostname is set
     * separately by setTestTarget. toString prints the target one under the testHostname label.
     */
    private String testHostname;
    private String testTargetHostname;
    private InetAddress testAddress;
    private InetSocketAddress address;

    public void setTestTarget(String testHostname, InetAddress testAddress) {
        this.testTargetHostname = testHostname;
        this.testAddress = testAddress;
    }

    /**
     * A null call leaves the snapshot untouched; otherwise the hostname, canceled flag and address
     * are overwritten.
     */
    public void fillFromCall(@Nullable Call call) {
        if (call == null) return;
        setTestHostname(call.request().url().host());
        setCanceled(call.isCanceled());

        setAddress(OkUtils.getLastAddress(call));
    }

    public RequestSnapshot() {
    }

    /**
     * elapsedMs is fixed here: start 1000 and end 1250 give 250. Tag, payload, the connected flag
     * and the addresses stay unset.
     */
    private RequestSnapshot(boolean finished, long startMs, long endMs, Throwable error) {
        this.finished = finished;
        this.startMs = startMs;
        this.endMs = endMs;
        this.elapsedMs = endMs - startMs;
        this.error = error;
    }

    public static RequestSnapshot failure(Throwable error, long start, long end) {
        return new RequestSnapshot(true, start, end, error);
    }

    public static RequestSnapshot success(long start, long end) {
        return new RequestSnapshot(true, start, end, null);
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public Object getTag() {
        return tag;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * True whenever no error is stored, including unfinished snapshots, so pair it with
     * isFinished.
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Zero for snapshots made with the public constructor, since only the factories compute it.
     */
    public long getElapsedMs() {
        return this.elapsedMs;
    }

    public String getTestHostname() {
        return testHostname;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public long getEndMs() {
        return this.endMs;
    }

    public void setTestHostname(String testHostname) {
        this.testHostname = testHostname;
    }

    /**
     * Returns this so the call can be chained after a factory call.
     */
    public RequestSnapshot setAddress(InetSocketAddress address) {
        this.address = address;
        return this;
    }

    public long getStartMs() {
        return this.startMs;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public Throwable getError() {
        return this.error;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @NonNull
    @Override
    public String toString() {
        return "RequestSnapshot{" +
                "finished=" + finished +
                ", testHostname='" + testTargetHostname + '\'' +
                ", testAddress=" + testAddress +
                ", address=" + address +
                ", startMs=" + startMs +
                ", endMs=" + endMs +
                ", elapsedMs=" + elapsedMs +
                ", error=" + error +
                '}';
    }
}
