/*
 * Draws a horizontal progress bar with a clock marker that rides along its filled edge. setPercent
 * picks a bar image by range, resizes the bar image to that fraction of the usable width and moves
 * the clock to match. It reads measured sizes, so it should be called after layout.
 */
package com.calvofen.colorvpn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.colorvpn.R;

public class ProgressView extends FrameLayout {

  private ViewGroup barRoot;
  private ImageView progressBar;
  private ImageView clockImage;
  private int currentBackground;

  public ProgressView(@NonNull Context context) {
    super(context);
    initView(context);
  }

  public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView(Context context) {
    LayoutInflater.from(context).inflate(R.layout.view_custom_progress, this);
    barRoot = findViewById(R.id.bar_root);
    progressBar = findViewById(R.id.iv_progress_bar);
    clockImage = findViewById(R.id.iv_progress_clock);
  }

  private void setBackgroundRes(@DrawableRes int backgroundResId) {
    // currentBackground starts at 0, which is never a valid resource id, so the first call always
    // sets an image. Later calls skip the reload when the image is unchanged.
    if (currentBackground != backgroundResId) {
      currentBackground = backgroundResId;
      progressBar.setImageResource(backgroundResId);
    }
  }

  public void setPercent(float percent) {
    // Values up to 0.25 use the low image, up to 0.5 the middle one, and anything above that the
    // full one.
    if (percent <= 0.25f) {
      setBackgroundRes(R.mipmap.bg_progress_low);
    } else if (percent <= 0.5f) {
      setBackgroundRes(R.mipmap.bg_progress_middle);
    } else {
      setBackgroundRes(R.mipmap.bg_progress_bar);
    }
    int maxWidth = barRoot.getMeasuredWidth()
            - barRoot.getPaddingStart()
            - barRoot.getPaddingEnd();
    int clockMaxX = getMeasuredWidth() - clockImage.getMeasuredWidth();
    MarginLayoutParams params = (MarginLayoutParams) progressBar.getLayoutParams();
    // Example: a bar root 400 wide with 20 padding on each side and a 10 start margin gives 400 -
    // 40 - 20 = 340. At 0.3 the bar is 102 px wide. With a 400-wide view and a 40-wide clock, the
    // clock moves 102, capped at 360.
    int barWidth = maxWidth - 2 * params.getMarginStart();
    int width = (int) (barWidth * percent);
    int translationX = Math.min(width, clockMaxX);
    if (params.width != width) {
      params.width = width;
      progressBar.setLayoutParams(params);
    }
    if (clockImage.getTranslationX() != translationX) {
      clockImage.setTranslationX(translationX);
    }
  }
}
