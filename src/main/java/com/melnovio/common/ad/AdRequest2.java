/*
 * Concrete `AdRequestInfo` for one ad request. It keeps fixed ad and unit ids, mutable scene and
 * placement tags, a cached flag, a result flag and a lazily created Bundle. `AdLoadScheduler`
 * polls `isResult()` from its handler ticks, so the result flag and the bundle are volatile to
 * make updates from other threads visible.
 */
package com.melnovio.common.ad;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class AdRequest2 implements AdRequestInfo {
    private final String adId;
    private final String unitId;
    /**
     * Each request owns its own options object, and `getState()` returns that same instance, so
     * changes through it persist.
     */
    private final AdLoadOptions stateInfo = new AdLoadOptions();
    private String placementTag;
    private boolean loadedFlag;
    private String sceneTag;
    private volatile boolean resultFlag;
    private volatile Bundle bundleCache;

    public AdRequest2(String adId) {
        this(adId, null);
    }

    public static AdRequest2 createEmpty() {
        return create("", "");
    }

    public static AdRequest2 createWithId(String id) {
        return create("", id);
    }

    /**
     * The tag is passed as the ad id, and the unit id is left empty.
     */
    public static AdRequest2 createWithTag(String tag) {
        return create(tag, "");
    }

    /**
     * Double-checked locking on the volatile field creates at most one Bundle even if threads
     * race; `getBundle()` still returns null until this has run once.
     */
    @NonNull
    public Bundle getOrCreateBundle() {
        if (bundleCache == null) {
            synchronized (this) {
                if (bundleCache == null) {
                    bundleCache = new Bundle();
                }
            }
        }
        return bundleCache;
    }

    public AdRequest2(String adId, String unitId) {
        this.adId = adId;
        this.unitId = unitId;
    }

    public static AdRequest2 create(String adId, String unitId) {
        return new AdRequest2(adId, unitId);
    }

    public boolean isResult() {
        return resultFlag;
    }

    @Override
    public Map getExtras() {
        return AdExtrasHelper.extrasOf(this);
    }


    public void setSceneTag(String sceneTag) {
        this.sceneTag = sceneTag;
    }

    public void setLoaded(boolean loadedFlag) {
        this.loadedFlag = loadedFlag;
    }

    @Override
    public String getScene() {
        return sceneTag;
    }

    @Override
    public String getId() {
        return adId;
    }

    @Override
    public String getPosition() {
        return placementTag;
    }

    public void setPlacementTag(String placementTag) {
        this.placementTag = placementTag;
    }

    @Nullable
    @Override
    public Bundle getBundle() {
        return bundleCache;
    }

    @Override
    public boolean isCached() {
        return loadedFlag;
    }

    @NonNull
    @Override
    public AdLoadOptions getState() {
        return stateInfo;
    }

    /**
     * The tag reported to callers is the unit id given at construction.
     */
    @Override
    public String getTag() {
        return unitId;
    }

    public void setResult(boolean resultFlag) {
        this.resultFlag = resultFlag;
    }
}
