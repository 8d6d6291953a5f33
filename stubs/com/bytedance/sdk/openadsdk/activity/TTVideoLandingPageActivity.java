// Stand-in for the Pangle SDK activity TTVideoLandingPageActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTVideoLandingPageActivity extends android.app.Activity {
}
