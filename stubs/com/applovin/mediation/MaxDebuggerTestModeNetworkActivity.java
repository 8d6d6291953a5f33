// Stand-in for the AppLovin SDK activity MaxDebuggerTestModeNetworkActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerTestModeNetworkActivity extends android.app.Activity {
}
