/*
 * Routes the native entry points of CalsaNo.CalsaNo to the matching static methods of GoEngine, so
 * the app's SS, Trojan and GTS calls run inside the test JVM; _init alone does nothing. The
 * resetter stops all three engines, so a run one test left open doesn't carry into the next.
 */
package com.melnovio.common.connect.host;

import CalsaNo.PacketFlow;
import CalsaNo.UDPingResult;
import engine.GoEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Binds CalsaNo's native methods (the gojni library, which a JVM can't load) to the engine
 * stand-in engine.GoEngine. Needs "CalsaNo" in Robolectric's instrumented packages.
 */
@Implements(className = "CalsaNo.CalsaNo", isInAndroidSdk = false)
public class ShadowCalsaNo {
    /** Closes what the engine still runs (between tests). */
    @Resetter
    public static void reset() {
        GoEngine.stopSS(0);
        GoEngine.trojanStop();
        GoEngine.gtsClose();
    }

    /**
     * Empty: under this shadow a call to _init has no effect.
     */
    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static void startSSWith(String addr) throws Exception {
        GoEngine.startSSWith(addr);
    }

    @Implementation
    protected static void stopSS(long mode) {
        GoEngine.stopSS(mode);
    }

    @Implementation
    protected static void finishLog() {
        GoEngine.finishLog();
    }

    @Implementation
    protected static void startTrojanWithString(String args) {
        GoEngine.startTrojanWithString(args);
    }

    @Implementation
    protected static void trojanStop() {
        GoEngine.trojanStop();
    }

    @Implementation
    protected static void gtsStartWithFD(byte[] config, long fd, String utunAddr, PacketFlow packetFlow) throws Exception {
        // The packetFlow argument is not passed on; GoEngine gets only the config, the descriptor
        // number and the address.
        GoEngine.gtsStartWithFD(config, fd, utunAddr);
    }

    @Implementation
    protected static void gtsClose() {
        GoEngine.gtsClose();
    }

    @Implementation
    protected static long getRx() {
        return GoEngine.getRx();
    }

    @Implementation
    protected static long getTx() {
        return GoEngine.getTx();
    }

    @Implementation
    protected static UDPingResult udPing(String addr, long port, long size, long count) {
        GoEngine.PingResult r = GoEngine.udPing(addr, port, size, count);
        UDPingResult result = new UDPingResult();
        // The new UDPingResult keeps its fields in the GoEngine slot found by its refnum (see
        // ShadowUDPingResult). So the ping's avg, sent, recv and error are copied into that slot
        // rather than set on the object.
        GoEngine.PingResult slot = GoEngine.result(ShadowUDPingResult.refnum(result));
        slot.avg = r.avg;
        slot.sent = r.sent;
        slot.recv = r.recv;
        slot.error = r.error;
        return result;
    }
}
