// Stand-in for the TopOn (AnyThink) SDK activity ATRewardVideoActivity (used as a class only; see core.api.ATSDK).
package com.anythink.expressad.reward.player;

public class ATRewardVideoActivity extends android.app.Activity {
}
