// Stand-in for the Pangle SDK activity TTWebsiteActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTWebsiteActivity extends android.app.Activity {
}
