/*
 * Mutable, partly chainable option holder for one ad request; `AdRequest2` owns one instance and
 * hands it out through `getState`. Fields are public and are read directly by callers rather than
 * through getters.
 */
package com.melnovio.common.ad;

import java.util.List;

public class AdLoadOptions {
    public boolean showLoading;
    public int timeoutSeconds;
    public boolean autoShow;
    public int itemCount;
    public boolean preload;
    public int maxRetry;
    public String unitId;
    public boolean hasListener;
    public String tag;
    /**
     * Every flag starts false, every count starts at zero and the tag starts empty; `unitId` is
     * left null until `setUnitId` is called.
     */
    public AdLoadOptions() {
        showLoading = false;
        autoShow = false;
        hasListener = false;
        tag = "";
        preload = false;
        timeoutSeconds = 0;
        maxRetry = 0;
        itemCount = 0;
    }

    public AdLoadOptions setTag(String tag) {
        hasListener = true;
        this.tag = tag;
        return this;
    }

    /**
     * A null list is recorded as zero items, so callers can pass an absent list without checking
     * it first.
     */
    public AdLoadOptions setItems(List<?> items) {
        itemCount = items == null ? 0 : items.size();
        return this;
    }

    /**
     * Unlike the builder-style setters, this returns the new flag value rather than this, so it
     * cannot be chained.
     */
    public boolean disableLoading() {
        showLoading = false;
        return showLoading;
    }

    public AdLoadOptions enablePreload() {
        preload = true;
        return this;
    }

    public boolean enableLoading() {
        showLoading = true;
        return showLoading;
    }

    public AdLoadOptions enableListener() {
        autoShow = true;
        return this;
    }

    public AdLoadOptions setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public AdLoadOptions setAutoShow(boolean preload) {
        this.preload = preload;
        return this;
    }

    /**
     * Returns nothing, so it ends a chain of calls.
     */
    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public AdLoadOptions setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
        return this;
    }
}
