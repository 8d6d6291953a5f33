/*
 * Carries the identifiers of one ad instance (ad id, source name, placement, unit id) plus a
 * free-form extras map. `currentScene` is the only mutable field; ad code sets it later and reads
 * it back through `getCurrentScene` or `getMessage`.
 */
package com.melnovio.common.ad;

import androidx.annotation.NonNull;

import java.util.Map;

public class AdParams {
    private final String adId;
    private final String sourceName;
    private final String placement;
    private final String unitId;
    private String currentScene;
    private final Map<String, Object> extras;

    /**
     * Builds params with all four identifiers set to empty strings.
     */
    public AdParams(Map<String, Object> extras) {
        this("", "", "", "", extras);
    }

    /**
     * Copies from the request: its scene becomes `sourceName`, its position becomes `placement`,
     * and its extras map is kept by reference.
     */
    public AdParams(String adId, String unitId, AdRequestInfo info) {
        this(adId, info.getScene(), info.getPosition(), unitId, info.getExtras());
    }

    public AdParams(String adId, String sourceName, String placement, String unitId, Map<String, Object> extras) {
        this.adId = adId;
        this.unitId = unitId;
        this.placement = placement;
        this.sourceName = sourceName;
        this.extras = extras;
    }

    /**
     * Casts the stored value, so a value that is not a String throws `ClassCastException`; a
     * missing key yields null.
     */
    public String getString(String key) {
        return (String) getExtras().get(key);
    }

    /**
     * Null until `setCurrentScene` is called, because no constructor sets it.
     */
    public String getCurrentScene() {
        return currentScene;
    }

    public String getAdId() {
        return adId;
    }

    public void setCurrentScene(String currentScene) {
        this.currentScene = currentScene;
    }

    @NonNull
    public Map<String, Object> getExtras() {
        return extras;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * What showed the ad: the adapter recorded as the current scene.
     */
    public String getMessage() {
        return currentScene;
    }

    /**
     * Where the ad was shown: its placement.
     */
    public String getPath() {
        return placement;
    }
}
