/*
 * Gson-mapped record of one report: a list of key/value pairs, a log id, a store name and a
 * timestamp.
 */
package com.melnovio.common.report.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.ReportEntity;

public class LogsBean implements ReportEntity {

    public static final String KEY_LOG_ID = "log_id";

    @SerializedName("kv")
    private List<KvBean> kvList;

    /**
     * ReportContent uses the same "log_id" name to pick the id out of its input map.
     */
    @SerializedName(KEY_LOG_ID)
    private String logId;

    /**
     * Has no SerializedName, so Gson uses the field name "store" as the JSON key.
     */
    private String store;

    @SerializedName("timestamp")
    private long timestamp;

    public List<KvBean> getKvX() {
        return kvList;
    }

    public String getLogId() {
        return logId;
    }

    public String getStore() {
        return store;
    }

    public long getTimestampX() {
        return timestamp;
    }

    public void setKvX(List<KvBean> kvList) {
        this.kvList = kvList;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public void setTimestampX(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Marked transient, so Gson leaves this flag out of the JSON and it stays local to this
     * object.
     */
    public transient boolean isReporting = false;

    /**
     * One key/value pair of a report; Gson writes it with the field names "key" and "value".
     */
    public static class KvBean implements ReportEntity {
        private String value;
        private String key;

        public KvBean(String key, String value) {
            this.value = value;
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
