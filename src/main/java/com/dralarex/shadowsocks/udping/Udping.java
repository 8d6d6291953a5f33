/*
 * Static entry point that builds a BriviLiaPlugin on each call, checks isSupported, runs
 * startBriviLia and copies the plugin's result into its own UdpResult. An unsupported plugin gives
 * a UdpResult with the error "unsupported". Any Exception gives a UdpResult with the exception
 * text as its error. In both cases the plugin's exceptions are never rethrown to the caller.
 */
package com.dralarex.shadowsocks.udping;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.plugin.BriviLiaPlugin;
import com.dralarex.shadowsocks.support.IUdpPlugin;
import com.dralarex.shadowsocks.support.BriviLiaResult;

@SuppressWarnings("unused")
public class Udping {
    /**
     * A new instance is made on every call and nothing is cached, so isSupported and startBriviLia
     * each work on their own plugin object.
     */
    private static IUdpPlugin createImplement() {
        return new BriviLiaPlugin();
    }

    public static boolean isSupported() {
        final IUdpPlugin plugin = createImplement();
        return plugin.isSupported();
    }

    /**
     * Same fields as BriviLiaResult, so callers of Udping do not depend on the support package.
     */
    public static class UdpResult {
        public String error;
        public long avg;
        public long recvPacketCount;
        public long sendPacketCount;
        public long lost;

        public UdpResult(String error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return "UdpResult{" +
                    "avg=" + avg +
                    ", error='" + error + '\'' +
                    ", recvPacketCount=" + recvPacketCount +
                    ", sendPacketCount=" + sendPacketCount +
                    ", lost=" + lost +
                    '}';
        }
    }

    public static UdpResult startBriviLia(String host, int port, int count, int interval) {
        try {
            final IUdpPlugin plugin = createImplement();
            if (plugin.isSupported()) {
                final BriviLiaResult result = plugin.startBriviLia(host, port, count, interval);
                // If the plugin returns null, this toString throws, and the catch below reports it
                // as an error result.
                LogUtils.i("startBriviLia result => " + result.toString());
                // Built with a null error and then overwritten field by field, so error ends up
                // exactly as the plugin set it.
                final UdpResult r = new UdpResult(null);
                r.avg = result.avg;
                r.error = result.error;
                r.recvPacketCount = result.recvPacketCount;
                r.sendPacketCount = result.sendPacketCount;
                r.lost = result.lost;
                return r;
            }
            // No probe runs here, so all counts stay at zero.
            return new UdpResult("unsupported");
        } catch (Exception e) {
            LogUtils.w("startBriviLia error => " + e);
            // The error holds the exception's class name and message as produced by toString, and
            // the counts stay at zero.
            return new UdpResult(e.toString());
        }
    }
}
