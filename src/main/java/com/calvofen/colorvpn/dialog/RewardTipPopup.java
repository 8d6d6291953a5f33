/*
 * Builds a transparent, focusable popup from the reward tip layout and shows or hides it next to
 * an anchor view. The constructor inflates and measures the content once. toggle then posts the
 * placement, so it uses the anchor's size after layout. The placement offsets use the measured
 * content size, not the width and height set on the window.
 */
package com.calvofen.colorvpn.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calvofen.colorvpn.R;
import com.tordevio.core.log.LogUtils;

public class RewardTipPopup extends PopupWindow {

  private Activity activity;
  private int screenHeight;
  private int popupHeight;
  private int popupWidth;
  private View contentView;

  private void showAtAnchor(View anchor) {
    int w = anchor.getWidth();
    int h = anchor.getHeight();
    // With an anchor 200 wide and 80 tall, content measured at 120 by 60 and a screen height of
    // 1920: x = 200 - 60 + 48 = 188 and y = 1920 - 80 - 30 = 1810.
    showAtLocation(anchor, Gravity.NO_GRAVITY,
        w - popupWidth / 2 + 48, screenHeight - h - popupHeight / 2);
    LogUtils.e("showPopWindow", screenHeight + ">>>>" + h);
  }

  private void initView() {
    contentView = activity.getLayoutInflater().inflate(R.layout.popwindow_admob_reward_tip, null);
    setContentView(contentView);
    screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    // The window is sized from the display width: a 1080 display gives 3240 / 5 = 648 wide and
    // 3240 / 10 = 324 tall.
    int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth() * 3;
    setWidth(screenWidth / 5);
    setHeight(screenWidth / 10);

    setBackgroundDrawable(new ColorDrawable(0));
    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    activity.getWindow().setAttributes(lp);
    // With a background drawable set, outside-touchable plus focusable lets a touch outside the
    // popup close it.
    setOutsideTouchable(true);
    setFocusable(true);
    update();

    contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    popupHeight = contentView.getMeasuredHeight();
    popupWidth = contentView.getMeasuredWidth();
  }

  public void toggle(View anchor) {
    if (!isShowing()) {
      anchor.post(() -> showAtAnchor(anchor));
    } else {
      dismiss();
    }
  }

  public RewardTipPopup(Activity activity) {
    super(activity);
    this.activity = activity;
    initView();
  }
}
