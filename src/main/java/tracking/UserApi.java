/*
 * Most calls take the connect mode as a string, error calls add a message or type, and clear takes
 * no arguments.
 */
package tracking;

/**
 * Connect-mode events (ReportManager.getUserApi).
 */
public interface UserApi {
    void uploadVpnMode(int action, String mode);

    void updateVpnMode(String mode);

    void reportConnectError(String mode, String message);

    void reportFailure(String mode, String message);

    void recordError(String mode, String type);

    void clear();
}
