// Stand-in for the AppLovin SDK activity MaxDebuggerAdUnitsListActivity (used as a class only, to tell ad screens apart).
package com.applovin.mediation;

public class MaxDebuggerAdUnitsListActivity extends android.app.Activity {
}
