// Stand-in for the Facebook Audience Network activity (used as a class only; see AudienceNetworkAds).
package com.facebook.ads;

public class AudienceNetworkActivity extends android.app.Activity {
}
