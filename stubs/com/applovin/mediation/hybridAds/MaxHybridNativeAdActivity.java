// Stand-in for the AppLovin SDK activity MaxHybridNativeAdActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation.hybridAds;

public class MaxHybridNativeAdActivity extends android.app.Activity {
}
