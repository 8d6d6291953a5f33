// Stand-in for the AppLovin SDK activity MaxDebuggerMultiAdActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerMultiAdActivity extends android.app.Activity {
}
