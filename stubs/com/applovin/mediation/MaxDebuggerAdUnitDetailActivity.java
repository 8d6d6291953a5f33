// Stand-in for the AppLovin SDK activity MaxDebuggerAdUnitDetailActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerAdUnitDetailActivity extends android.app.Activity {
}
