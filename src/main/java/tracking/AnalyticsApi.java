/*
 * Every call takes integer codes; both pay calls carry a requestId and productId, and the detail
 * call adds a result code and text.
 */
package tracking;

/**
 * Upgrade-page and purchase events (ReportManager.getAnalyticsApi).
 */
public interface AnalyticsApi {
    void reportEvent(int entrance, int code);

    void reportPayEvent(int requestId, String productId, int code);

    void reportPayEventDetail(int requestId, String productId, int code, int resultCode, String detail);
}
