// Stand-in for the TopOn ATAdInfo (see ATSDK): the filled test ad's info.
package com.anythink.core.api;

public class ATAdInfo {
    private final String placementId;
    private final String customData;

    public ATAdInfo(String placementId, String customData) {
        this.placementId = placementId;
        this.customData = customData;
    }

    /**
     * Fixed here; the SDK gives the id of the network that filled.
     */
    public int getNetworkFirmId() {
        return 35;
    }

    public String getAdsourceId() {
        return placementId;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }

    public String getRewardUserCustomData() {
        return customData;
    }

    public String getShowId() {
        return placementId + "-" + System.identityHashCode(this);
    }
}
