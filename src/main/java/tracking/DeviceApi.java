package tracking;

/**
 * VPN permission events (ReportManager.getDeviceApi).
 */
public interface DeviceApi {
    void reportVpnAuth(int action, int code);

    void onVpnPrepare(int action, int code);
}
