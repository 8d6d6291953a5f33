// Stand-in for the TopOn (AnyThink) SDK activity ATLandscapeTranslucentActivity (used as a class only; see core.api.ATSDK).
package com.anythink.basead.ui;

public class ATLandscapeTranslucentActivity extends android.app.Activity {
}
