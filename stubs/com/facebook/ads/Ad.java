// Stand-in for the Facebook Audience Network Ad (see AudienceNetworkAds).
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
