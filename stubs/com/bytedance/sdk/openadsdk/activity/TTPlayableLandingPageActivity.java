// Stand-in for the Pangle SDK activity TTPlayableLandingPageActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTPlayableLandingPageActivity extends android.app.Activity {
}
