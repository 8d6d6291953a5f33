// Stand-in for the Pangle SDK activity TTInterstitialExpressActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTInterstitialExpressActivity extends android.app.Activity {
}
