/*
 * Plain event classes posted on the EventBus to report tunnel state, proxy changes, ping results,
 * messages and errors. They hold data only. Classes without fields are told apart by their type
 * alone.
 */
package com.melnovio.common.connect.vpn;

import com.melnovio.common.connect.entity.BoostInfo;

import java.util.Map;

public class VpnEvents {

    public static class ProxyChangedEvent {}

    public static class PingResultEvent {
        public final BoostInfo server;
        public final int rank;
        /**
         * The map is stored as passed, with no copy, so later changes made by the poster are
         * visible to subscribers.
         */
        public final Map<BoostInfo, Integer> pings;

        public PingResultEvent(BoostInfo server, int rank, Map<BoostInfo, Integer> pings) {
            this.server = server;
            this.rank = rank;
            this.pings = pings;
        }
    }

    public static class ResetEvent {}

    public static class ClearEvent {}

    public static class StopEvent {}

    public static class ConnectedEvent {}

    public static class ResultEvent {}

    public static class StateChangedEvent {
        /**
         * Holds the raw state value from ShadowVPNService, which ShadowVpnConnector's listener
         * passes unchanged.
         */
        public int state;

        public StateChangedEvent(int state) {
            this.state = state;
        }

    }

    public static class MessageEvent {
        public String message;

        public MessageEvent(String message) {
            this.message = message;
        }
    }

    public static class ErrorEvent {
        /**
         * Names the sender; VpnPreparer uses "Preparer". The deprecated constructors leave it
         * null.
         */
        public final String tag;
        @Deprecated
        public final String message;
        public final Throwable throwable;

        @Deprecated
        public ErrorEvent(String message) {
            this(null, message);
        }

        public ErrorEvent(String tag, String message) {
            this(tag, message, null);
        }

        @Deprecated
        public ErrorEvent(String message, Throwable throwable) {
            this(null, message, throwable);
        }

        /**
         * Every other constructor delegates here. tag and throwable may be null.
         */
        public ErrorEvent(String tag, String message, Throwable throwable) {
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }

        public String getTag() {
            return tag;
        }
    }
}
