// Stand-in for the Yandex Mobile Ads SDK activity AdActivity (used as a class only, to tell ad screens apart).
package com.yandex.mobile.ads.common;

public class AdActivity extends android.app.Activity {
}
