// Stand-in for the AppLovin SDK activity AppLovinWebViewActivity (used as a class only, to tell ad screens apart).
package com.applovin.sdk;

public class AppLovinWebViewActivity extends android.app.Activity {
}
