/*
 * Wraps the static UrlSpeedTester.applyHostTest in an RxJava Function from HostEntry to an
 * ObservableSource, so it fits an operator such as flatMap over the candidates of a host test run.
 * The constructor takes the run's objects once, and apply passes them, with each entry, to that
 * static method.
 */
package com.melnovio.common.api.host;

import com.melnovio.common.api.RequestSnapshot;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * Tests one candidate of a host test run (UrlSpeedTester.applyHostTest) with the run's state.
 */
public class HostApplyFunction implements Function<HostEntry, ObservableSource<RequestSnapshot>> {

    private final UrlSpeedTester tester;
    private final AtomicBoolean connected;
    private final HostRegistry tried;
    private final AtomicReference<String> testSession;
    private final Map<String, RequestSnapshot> urlResults;
    private final Map<String, RequestSnapshot> hostResults;

    /**
     * Keeps the references it is given and makes no copies, so callers holding the same objects
     * see whatever applyHostTest writes into them.
     */
    public HostApplyFunction(UrlSpeedTester tester, AtomicBoolean connected, HostRegistry tried,
                             AtomicReference<String> testSession, Map<String, RequestSnapshot> urlResults,
                             Map<String, RequestSnapshot> hostResults) {
        this.tester = tester;
        this.connected = connected;
        this.tried = tried;
        this.testSession = testSession;
        this.urlResults = urlResults;
        this.hostResults = hostResults;
    }

    @Override
    public ObservableSource<RequestSnapshot> apply(HostEntry entry) {
        // Each call passes the same captured objects, so any change made while one entry is tested
        // is visible when the next entry is tested.
        return UrlSpeedTester.applyHostTest(tester, connected, tried, testSession, urlResults, hostResults, entry);
    }
}
