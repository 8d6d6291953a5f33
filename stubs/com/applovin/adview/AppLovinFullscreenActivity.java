// Stand-in for the AppLovin SDK activity AppLovinFullscreenActivity (used as a class only, to tell ad screens apart).
package com.applovin.adview;

public class AppLovinFullscreenActivity extends android.app.Activity {
}
