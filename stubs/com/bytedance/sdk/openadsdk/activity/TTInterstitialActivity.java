// Stand-in for the Pangle SDK activity TTInterstitialActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTInterstitialActivity extends android.app.Activity {
}
