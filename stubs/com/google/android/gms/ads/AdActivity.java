// Stand-in for the Google Mobile Ads SDK AdActivity (used as a class only; see MobileAds).
package com.google.android.gms.ads;

public class AdActivity extends android.app.Activity {
}
