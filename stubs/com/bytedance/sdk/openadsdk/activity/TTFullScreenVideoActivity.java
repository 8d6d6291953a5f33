// Stand-in for the Pangle SDK activity TTFullScreenVideoActivity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTFullScreenVideoActivity extends android.app.Activity {
}
