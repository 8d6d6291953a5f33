/*
 * Callback type taken by tcpTest; proxyTCPTestResultHandle implements it for native-side objects.
 */
package CalsaNo;

public interface TCPTestResultHandle {
    void handleResult(String line);
}
