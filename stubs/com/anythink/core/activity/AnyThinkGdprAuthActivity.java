// Stand-in for the TopOn (AnyThink) SDK activity AnyThinkGdprAuthActivity (used as a class only; see core.api.ATSDK).
package com.anythink.core.activity;

public class AnyThinkGdprAuthActivity extends android.app.Activity {
}
