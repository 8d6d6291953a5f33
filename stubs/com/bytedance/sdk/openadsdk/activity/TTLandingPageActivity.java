// Stand-in for the Pangle SDK activity TTLandingPageActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTLandingPageActivity extends android.app.Activity {
}
