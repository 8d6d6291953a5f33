/*
 * Each public tracking method turns its arguments into text key-value pairs and passes them to
 * event, which builds and sends one report at once. The only state kept between calls is vpnMode,
 * which updateVpnMode stores without sending and every later event attaches.
 */
package com.melnovio.common.report;

/**
 * Sends each tracking call as one "client_log" report: the event name, its values and the
 * vpn mode last set through updateVpnMode.
 */
public class EventReportBuilder extends BaseReportBuilder implements tracking.StatsApi, tracking.AnalyticsApi,
        tracking.RetryApi, tracking.UtmApi, tracking.UserApi, tracking.DeviceApi {

    /**
     * Volatile because updateVpnMode writes it without the lock that event holds while reading it;
     * null until the first update, and until then reports carry no vpnMode field.
     */
    private volatile String vpnMode;

    public static EventReportBuilder createBuilder() {
        // A new instance each time, so vpnMode is never shared between builders.
        return new EventReportBuilder();
    }

    /**
     * Synchronized because start, the putField calls and send2 all work on this instance's one
     * pending report, and two interleaved calls would mix their fields.
     */
    private synchronized void event(String event, String... keyValues) {
        start(ReportManager.CLIENT_LOG).putField("event", event);
        if (vpnMode != null) putField("vpnMode", vpnMode);
        // Arguments are read as key, value pairs; with an odd count the last key has no value and
        // is dropped, e.g. five strings send pairs 0-1 and 2-3 and skip the fifth.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            putField(keyValues[i], keyValues[i + 1]);
        }
        send2();
    }

    @Override
    public void reportEvent(int entrance, int code) {
        event("page", "entrance", String.valueOf(entrance), "code", String.valueOf(code));
    }

    @Override
    public void reportPayEvent(int requestId, String productId, int code) {
        // requestId goes under the same "entrance" key that reportEvent uses.
        event("pay", "entrance", String.valueOf(requestId), "productId", productId, "code", String.valueOf(code));
    }

    @Override
    public void reportPayEventDetail(int requestId, String productId, int code, int resultCode, String detail) {
        event("pay", "entrance", String.valueOf(requestId), "productId", productId, "code", String.valueOf(code),
                "resultCode", String.valueOf(resultCode), "detail", detail);
    }

    @Override
    public void uploadVpnMode(int action, String mode) {
        // Unlike updateVpnMode this sends a report, and it does not change the stored vpnMode.
        event("vpn_mode", "action", String.valueOf(action), "mode", mode);
    }

    @Override
    public void updateVpnMode(String mode) {
        vpnMode = mode;
    }

    @Override
    public void reportConnectError(String mode, String message) {
        event("connect_error", "mode", mode, "message", message);
    }

    @Override
    public void reportFailure(String mode, String message) {
        event("connect_failure", "mode", mode, "message", message);
    }

    @Override
    public void recordError(String mode, String type) {
        event("process_error", "mode", mode, "type", type);
    }

    @Override
    public void reportVpnAuth(int action, int code) {
        event("vpn_auth", "action", String.valueOf(action), "code", String.valueOf(code));
    }

    @Override
    public void onVpnPrepare(int action, int code) {
        event("vpn_prepare", "action", String.valueOf(action), "code", String.valueOf(code));
    }
}
