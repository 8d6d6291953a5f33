// Stand-in for the Pangle SDK activity TTDelegateActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTDelegateActivity extends android.app.Activity {
}
