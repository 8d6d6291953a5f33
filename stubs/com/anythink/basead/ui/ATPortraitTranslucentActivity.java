// Stand-in for the TopOn (AnyThink) SDK activity ATPortraitTranslucentActivity (used as a class only; see core.api.ATSDK).
package com.anythink.basead.ui;

public class ATPortraitTranslucentActivity extends android.app.Activity {
}
