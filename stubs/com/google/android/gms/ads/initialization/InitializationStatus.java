// Stand-in for the Google Mobile Ads SDK InitializationStatus (see MobileAds).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
