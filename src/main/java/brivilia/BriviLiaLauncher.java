/*
 * Runs a UDP ping through a UdpPinger and copies its raw result into a launcher-owned UdpResult.
 * startPing creates a new pinger on each call, checks isSupported, and only then calls ping,
 * copying all five fields across. An unsupported pinger yields a result whose error is
 * "unsupported", and any exception becomes a result carrying the exception's toString. So
 * startPing never throws, and callers must inspect error rather than catch.
 */
package brivilia;

import com.tordevio.udping.BriviLiaPlugin;

public class BriviLiaLauncher {
    public static UdpResult startPing(String host, int port, int count, int timeout) {
        UdpResult udpResult;
        try {
            UdpPinger createPlugin = createPlugin();
            if (createPlugin.isSupported()) {
                BriviLiaRawResult ping = createPlugin.ping(host, port, count, timeout);
                new StringBuilder().append("startBriviLia result => ").append(ping.toString());
                // Starts with a null error, then takes the pinger's own error, so a successful run
                // reports whatever error the raw result held.
                UdpResult udpResult2 = new UdpResult(null);
                udpResult2.avg = ping.avg;
                udpResult2.error = ping.error;
                udpResult2.recvPacketCount = ping.recvPacketCount;
                udpResult2.sendPacketCount = ping.sendPacketCount;
                udpResult2.lost = ping.lost;
                udpResult = udpResult2;
            } else {
                // Counts and average stay at their zero defaults here.
                udpResult = new UdpResult("unsupported");
            }
            return udpResult;
        } catch (Exception e) {
            UdpResult udpResult3 = new UdpResult(e.toString());
            new StringBuilder().append("startBriviLia error => ").append(e);
            return udpResult3;
        }
    }

    private static UdpPinger createPlugin() {
        return new BriviLiaPlugin();
    }

    public static boolean isPluginSupported() {
        // Builds a fresh pinger just to ask, so nothing is cached between calls.
        return createPlugin().isSupported();
    }

    /**
     * Mutable result handed to callers; numeric fields stay zero unless a ping succeeded.
     */
    public static class UdpResult {
        public long avg;
        public String error;
        public long lost;
        public long recvPacketCount;
        public long sendPacketCount;

        public UdpResult(String error) {
            this.error = error;
        }

        @Override // java.lang.Object
        public String toString() {
            return "UdpResult{avg=" + this.avg + ", error='" + this.error + "', recvPacketCount=" + this.recvPacketCount + ", sendPacketCount=" + this.sendPacketCount + ", lost=" + this.lost + '}';
        }
    }
}
