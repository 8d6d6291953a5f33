// Stand-in for the Google Mobile Ads SDK RewardItem (see MobileAds).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
