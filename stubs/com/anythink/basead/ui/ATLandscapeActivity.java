// Stand-in for the TopOn (AnyThink) SDK activity ATLandscapeActivity (used as a class only; see core.api.ATSDK).
package com.anythink.basead.ui;

public class ATLandscapeActivity extends android.app.Activity {
}
