// Stand-in for the AppLovin SDK activity MaxDebuggerTestLiveNetworkActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerTestLiveNetworkActivity extends android.app.Activity {
}
