// Stand-in for the AppLovin SDK activity MaxCreativeDebuggerDisplayedAdActivity (used as a class only, to tell ad screens apart).
package com.applovin.creative;

public class MaxCreativeDebuggerDisplayedAdActivity extends android.app.Activity {
}
