// Stand-in for the TopOn (AnyThink) SDK activity ATPortraitActivity (used as a class only; see core.api.ATSDK).
package com.anythink.basead.ui;

public class ATPortraitActivity extends android.app.Activity {
}
