// Stand-in for the Pangle SDK activity TTVideoLandingPageLink2Activity (used as a class only; see api.init.PAGSdk).
package com.bytedance.sdk.openadsdk.activity;

public class TTVideoLandingPageLink2Activity extends android.app.Activity {
}
