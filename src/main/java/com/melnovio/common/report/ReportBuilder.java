package com.melnovio.common.report;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the report builders: the store name, a started flag and the key-value params that
 * become one LogsBean. start-style methods clear, name, mark started and submit (the common
 * params); build() hands a snapshot to ReportManager, whose send() uploads it.
 */
public abstract class ReportBuilder {
    protected final Map<String, String> params = new HashMap<>();
    private String name;
    private boolean started;

    public synchronized void put(String key, String value) {
        params.put(key, value);
    }

    public synchronized void putAll2(Map<String, String> map) {
        if (map != null) params.putAll(map);
    }

    /** Each bundle entry becomes a param, its value as text. */
    public synchronized void putBundle(Bundle bundle) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            params.put(key, String.valueOf(bundle.get(key)));
        }
    }

    public synchronized String get2(String key) {
        return params.get(key);
    }

    public synchronized boolean containsKey(String key) {
        return params.containsKey(key);
    }

    public synchronized boolean isEmpty() {
        return params.isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds the common params (user, device, network, app) that every report carries. */
    public synchronized void submit() {
        ReportManager.getInstance().fillCommonParams(params);
    }

    public synchronized void clear() {
        params.clear();
    }

    public synchronized Map<String, String> getParams() {
        return new HashMap<>(params);
    }

    /**
     * A snapshot holding this builder's name, flag and params, which this builder then drops.
     * Sending the snapshot runs this builder's send() hook.
     */
    public synchronized ReportBuilder copyAndClear() {
        ReportBuilder origin = this;
        ReportBuilder copy = new ReportBuilder() {
            @Override
            public void send() {
                origin.send();
            }
        };
        copy.params.putAll(params);
        copy.name = name;
        copy.started = started;
        params.clear();
        return copy;
    }

    /** Hook run when the report has been taken for upload. */
    public void send() {
    }

    public ReportSender build() {
        return ReportManager.getInstance().resolveProxy(this);
    }
}
