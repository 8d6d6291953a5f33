/*
 * Builds and sends analytics events, using this object itself as the report builder. Each send
 * starts at baseReport, which calls withTestTag to set the "test-log" tag and then adds the report
 * type, whether the VPN is prepared and the current session. Callers add their own fields and
 * finish with send2. Most public methods go through reportKeyed, which sends one
 * type_key/type_value pair. Every send discards any Throwable, so a reporting failure does not
 * reach the caller.
 */
package com.melnovio.common.report;

import android.os.Bundle;

import com.melnovio.common.connect.ConnectManager;

public class AppReporter extends BaseReportBuilder {

    /**
     * Captured once when the class loads; reportStartup copies it into startReportedNanos, where a
     * nonzero value marks the startup event as sent.
     */
    private static final long processStartNanos = System.nanoTime();
    private static long startReportedNanos = 0;

    /**
     * String.valueOf accepts any object, so a null value is sent as the text "null".
     */
    public void reportCompatibility(String key, Object value) {
        reportKeyed("compatibility", key, String.valueOf(value));
    }

    public void reportProxyOverride(boolean override) {
        reportCompatibility("proxy_override", override);
    }

    public void reportFreeLimit(boolean active) {
        reportKeyed("free_limit", "earn", active ? "1" : "0");
    }

    /**
     * Maps the flag to a dns_switch value: true sends "advice-tcp" and false sends
     * "not-advice-tcp".
     */
    public void recordUdpDnsHit(boolean enabled) {
        if (enabled) {
            reportTcpAdvice();
        } else {
            reportTcpAdviceOff();
        }
    }

    public void reportDnsSwitch(String value) {
        reportKeyed("dns_switch", "switch-dns-mode", value);
    }

    public void reportTcpAdvice() {
        reportDnsSwitch("advice-tcp");
    }

    public void reportTcpAdviceOff() {
        reportDnsSwitch("not-advice-tcp");
    }

    public void notifyDnsUpdate() {
        reportDnsSwitch("restart-tcp");
    }

    public void recordFrequency(String value) {
        reportKeyed("frequency", "frequency_data", value);
    }

    /**
     * Sends "startup" at most once per loaded class. The unlocked check skips the lock after the
     * first report, and the second check inside the lock stops a racing thread from sending the
     * event again.
     */
    public void reportStartup() {
        if (startReportedNanos != 0L) {
            return;
        }
        synchronized (AppReporter.class) {
            if (startReportedNanos != 0L) {
                return;
            }
            startReportedNanos = processStartNanos;
            reportApplicationEvent("startup");
        }
    }

    public void report(Bundle result) {
        try {
            baseReport("dns_benchmark").putBundle2(result).send2();
        } catch (Throwable ignore) {
            ignoreThrowable(ignore);
        }
    }

    public void reportEarn(String pageId, String place, long reward, boolean hasTicket) {
        try {
            baseReport("earn")
                    .putField("page_id", pageId)
                    .putField("place", place)
                    .putField("reward", String.valueOf(reward))
                    .putField("ticket", hasTicket ? "1" : "0")
                    .send2();
        } catch (Throwable ignore) {
            ignoreThrowable(ignore);
        }
    }

    /**
     * String.valueOf turns a null message or url into the text "null" instead of failing.
     */
    public void reportWebViewError(int code, CharSequence message, String url) {
        try {
            baseReport("webview_error")
                    .putField("error_code", String.valueOf(code))
                    .putField("error_msg", String.valueOf(message))
                    .putField("error_url", String.valueOf(url))
                    .send2();
        } catch (Throwable ignore) {
            ignoreThrowable(ignore);
        }
    }

    public void reportException(Throwable throwable) {
        reportKeyed("line_quality", "trojan_doh", throwable.getMessage());
    }

    public void record(String value) {
        reportKeyed("system_error", "message", value);
    }

    private void reportKeyed(String type, String key, String value) {
        try {
            baseReport(type)
                    .putField("type_key", key)
                    .putField("type_value", value)
                    .send2();
        } catch (Throwable ignore) {
            ignoreThrowable(ignore);
        }
    }

    private BaseReportBuilder baseReport(String reportType) {
        return withTestTag()
                .putField("report_type", reportType)
                .putField("connected", String.valueOf(ConnectManager.getInstance().isVpnPrepared()))
                .putField("session", ConnectManager.getInstance().getSessionOr("session loss"));
    }

    private static void ignoreThrowable(Throwable ignore) {
    }

    /**
     * Calls super.start with the tag and returns this, so baseReport keeps chaining on the same
     * object.
     */
    public AppReporter withTestTag() {
        super.start("test-log");
        return this;
    }

    public void reportApplicationEvent(String event) {
        reportKeyed("application", "event", event);
    }
}
