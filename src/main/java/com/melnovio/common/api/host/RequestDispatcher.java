/*
 * Fetches the IP-check URL of each candidate in parallel on RxJava's io scheduler. execute turns
 * the list into a flatMap limited to threads concurrent probes, and each probe reports its start
 * and its RequestSnapshot through the caller's callbacks. The stream ends on enough successes, on
 * the time limit, or when the caller's CompositeDisposable, which holds the subscription, is
 * disposed. onDone runs on every one of these ends.
 */
package com.melnovio.common.api.host;

import android.os.SystemClock;

import com.melnovio.common.api.RequestSnapshot;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.HttpException;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Probes hosts with GET of their IP-check URL, at most {@code threads} at a time, and stops after
 * {@code stopCount} successes or {@code stopSeconds} seconds.
 */
public class RequestDispatcher {

    private final OkHttpClient client;
    private final List<HostEntry> hosts;
    /**
     * A value of zero or less turns the success limit off.
     */
    private final int stopCount;
    /**
     * A value of zero or less turns the time limit off, because take then waits Integer.MAX_VALUE
     * seconds.
     */
    private final int stopSeconds;
    /**
     * A value below 1 is treated as 1 by execute.
     */
    private final int threads;

    public RequestDispatcher(OkHttpClient client, List<HostEntry> hosts, int stopCount, int stopSeconds, int threads) {
        this.client = client;
        this.hosts = hosts;
        this.stopCount = stopCount;
        this.stopSeconds = stopSeconds;
        this.threads = threads;
    }

    public void execute(CompositeDisposable owner, Consumer<HostEntry> onStart,
                        BiConsumer<HostEntry, RequestSnapshot> onResult, Action onDone) {
        // Increments only on a success while a limit is set, because && short-circuits. With
        // stopCount 2, the second true completes the stream, and takeUntil still emits that item.
        AtomicInteger successes = new AtomicInteger();
        owner.add(Observable.fromIterable(hosts)
                .flatMap(entry -> Observable.fromCallable(() -> probe(entry, onStart, onResult))
                        .subscribeOn(Schedulers.io()), Math.max(1, threads))
                .takeUntil(success -> success && stopCount > 0 && successes.incrementAndGet() >= stopCount)
                .take(stopSeconds > 0 ? stopSeconds : Integer.MAX_VALUE, TimeUnit.SECONDS)
                .doFinally(onDone)
                .subscribe(ok -> { }, Throwable::printStackTrace));
    }

    /**
     * Returns whether the probe succeeded. An IOException becomes a failure snapshot, but an
     * exception thrown by onStart or onResult fails the whole stream, which is logged and still
     * reaches onDone.
     */
    private boolean probe(HostEntry entry, Consumer<HostEntry> onStart,
                          BiConsumer<HostEntry, RequestSnapshot> onResult) throws Exception {
        onStart.accept(entry);
        Call call = client.newCall(new Request.Builder().url(entry.url).build());
        // elapsedRealtime is monotonic, so wall-clock changes during a probe cannot distort its
        // duration.
        long start = SystemClock.elapsedRealtime();
        RequestSnapshot result;
        // execute returns once the headers arrive and the body is never read, so end marks the
        // headers. try-with-resources then closes the response.
        try (Response response = call.execute()) {
            long end = SystemClock.elapsedRealtime();
            // A response outside 2xx is a failure, and the HttpException built from that response
            // is kept in the snapshot.
            result = response.isSuccessful() ? RequestSnapshot.success(start, end)
                    : RequestSnapshot.failure(new HttpException(response), start, end);
        } catch (IOException e) {
            result = RequestSnapshot.failure(e, start, SystemClock.elapsedRealtime());
        }
        result.fillFromCall(call);
        onResult.accept(entry, result);
        return result.isSuccess();
    }
}
