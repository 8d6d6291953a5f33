// Stand-in for the AppLovin SDK activity MaxDebuggerDetailActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerDetailActivity extends android.app.Activity {
}
