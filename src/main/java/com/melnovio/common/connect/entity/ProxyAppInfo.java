/*
 * Per-app proxy settings. The app identifiers are kept as a single comma-joined string in apps and
 * converted to and from sets or lists.
 */
package com.melnovio.common.connect.entity;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ListUtils;

import model.ReportEntity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProxyAppInfo implements ReportEntity {

    public boolean proxyApps;

    public boolean bypass;

    public String apps;

    /**
     * Splits on commas, and String.split drops trailing empty parts, so "a,b," gives {a, b}. An
     * empty apps gives a set that holds one empty string.
     */
    public Set<String> getApps() {
        String[] array = apps.split(",");
        return new HashSet<>(Arrays.asList(array));
    }

    public ProxyAppInfo() {
        proxyApps = false;
        bypass = false;
        apps = "";
    }

    /**
     * Appends a comma after each entry, so {a, b} becomes "a,b," and null becomes "". proxyApps
     * and bypass are left unchanged.
     */
    public void setApps(Set<String> apps) {
        StringBuilder builder = new StringBuilder();
        if (null != apps) {
            for (String s : apps) {
                builder.append(s);
                builder.append(",");
            }
        }
        this.apps = builder.toString();
    }

    /**
     * A non-empty list turns proxyApps on. The loop builds ",a,b" for [a, b], and substring(1)
     * removes the leading comma to give "a,b". An empty or null list, as judged by
     * ListUtils.isEmpty, leaves apps as "".
     */
    public ProxyAppInfo(List<String> apps) {
        this.proxyApps = false;
        this.bypass = false;
        this.apps = "";
        if (!ListUtils.isEmpty(apps)) {
            proxyApps = true;
            for (String s : apps) {
                this.apps += "," + s;
            }
            this.apps = this.apps.substring(1);
        }
        LogUtils.e("alex apps  " + this.apps);
    }

    @Override
    public String toString() {
        return "ProxyAppInfo{" +
                "proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", apps='" + apps + '\'' +
                '}';
    }
}
