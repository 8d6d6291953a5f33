/*
 * Static entry points into the native library. The static block forces Seq to initialise and then
 * calls _init, and all remaining static methods except touch are native. PacketFlow and
 * TCPTestResultHandle objects are passed both ways: Java implementations go into gtsStart,
 * gtsStartWithFD, smartunStartWith or tcpTest. The private proxy classes let objects supplied by
 * the native side be used through the same interfaces, with their methods calling back into native
 * code.
 */
package CalsaNo;

import go.Seq;

public abstract class CalsaNo {
    static {
        // Seq is initialised first so that its native setup is in place before _init runs.
        Seq.touch();
        _init();
    }

    private CalsaNo() {} // uninstantiable

    /**
     * Has no body; a call only forces this class's static block, which BandwidthInfo and
     * UDPingResult rely on before using their native methods.
     */
    public static void touch() {}

    private static native void _init();


    public static native void finishLog() throws Exception;

    public static native void gc();

    public static native String getCheckResult();

    public static native Exception getMPXFirstConnectionFailException();

    public static native long getMem();

    public static native long getRx();

    public static native long getTx();

    public static native void gtsClose();

    public static native void gtsStart(byte[] configContent, PacketFlow packetFlow) throws Exception;

    public static native void gtsStartWithFD(byte[] configContent, long fd, String utunAddr, PacketFlow packetFlow) throws Exception;

    public static native String icmpPing(String addr, long timeout);

    public static native void setGCPrecent(long n);

    public static native void setMPXFirstConnectionFailException(Exception exception);

    public static native void smartunStartWith(String listenAddr, long rttTime, PacketFlow pf) throws Exception;

    public static native void startSSWith(String addr) throws Exception;

    public static native void startTrojanWithString(String argsStr);

    public static native void startTun2Sccks(String tunAddr, long fd, long speed, String googleAddr, String ctx);

    public static native void statReset();

    public static native void stopSS(long mode);

    public static native String tcpPing(String addr, long attempts, long strategy1, long strategy2, long strategy3, boolean readable);

    public static native void tcpTest(String addr, long srcFD, long timeoutInSec, long line, TCPTestResultHandle handle);

    public static native void tcpTestCancel(long line);

    public static native void trojanStop();

    public static native BandwidthInfo bandwidth1();

    public static native BandwidthInfo bandwidth10();

    public static native UDPingResult udPing(String addr, long strategy1, long strategy2, long strategy3) throws Exception;

    /**
     * Wraps a PacketFlow object owned by the native side; its refnum is registered with Seq when
     * the wrapper is built.
     */
    private static final class proxyPacketFlow implements Seq.Proxy, PacketFlow {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPacketFlow(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native boolean canReconn();
        @Override public native void outputPacket(byte[] pack);
        @Override public native void updateFD(long fd);
    }
    /**
     * Same wrapping as proxyPacketFlow, for result handlers supplied by the native side.
     */
    private static final class proxyTCPTestResultHandle implements Seq.Proxy, TCPTestResultHandle {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyTCPTestResultHandle(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void handleResult(String line);
    }
}
