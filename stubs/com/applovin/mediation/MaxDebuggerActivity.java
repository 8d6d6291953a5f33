// Stand-in for the AppLovin SDK activity MaxDebuggerActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerActivity extends android.app.Activity {
}
