// Stand-in for the TopOn (AnyThink) SDK activity WebLandPageActivity (used as a class only; see core.api.ATSDK).
package com.anythink.core.basead.ui.web;

public class WebLandPageActivity extends android.app.Activity {
}
