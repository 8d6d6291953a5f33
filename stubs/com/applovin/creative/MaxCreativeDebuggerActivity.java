// Stand-in for the AppLovin SDK activity MaxCreativeDebuggerActivity (used as a class only, to tell ad screens apart).
package com.applovin.creative;

public class MaxCreativeDebuggerActivity extends android.app.Activity {
}
