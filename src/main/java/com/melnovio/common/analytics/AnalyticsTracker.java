/*
 * Sink for named events, events with a long value, and user properties.
 */
package com.melnovio.common.analytics;

public interface AnalyticsTracker {
    void logEvent(String item);

    void logEventWithValue(String event, long value);

    void setUserProperty(String key, String value1, String value2);

}
