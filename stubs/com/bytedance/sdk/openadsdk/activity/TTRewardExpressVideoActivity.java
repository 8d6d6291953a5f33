// Stand-in for the Pangle SDK activity TTRewardExpressVideoActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTRewardExpressVideoActivity extends android.app.Activity {
}
