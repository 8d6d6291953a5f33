// Stand-in for the AppLovin SDK activity MaxHybridMRecAdActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation.hybridAds;

public class MaxHybridMRecAdActivity extends android.app.Activity {
}
