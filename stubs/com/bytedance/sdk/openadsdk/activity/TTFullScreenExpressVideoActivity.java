// Stand-in for the Pangle SDK activity TTFullScreenExpressVideoActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTFullScreenExpressVideoActivity extends android.app.Activity {
}
