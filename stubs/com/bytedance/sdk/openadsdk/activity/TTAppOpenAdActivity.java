// Stand-in for the Pangle SDK activity TTAppOpenAdActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTAppOpenAdActivity extends android.app.Activity {
}
