// Stand-in for the Pangle SDK activity TTRewardVideoActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTRewardVideoActivity extends android.app.Activity {
}
