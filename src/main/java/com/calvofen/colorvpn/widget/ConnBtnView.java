/*
 * Draws a sliding connect switch: a knob image that moves along a track, with icons and track
 * backgrounds for disconnected, connecting and connected looks. A tap on the knob or the track
 * disables the knob and calls OnConnBtnListener. The knob stays unclickable through each slide
 * until enableClick is called. slideToEndSlow moves the knob to the track's end and then shows the
 * connecting look, while slideToStart moves it back and then shows the disconnected look. Each
 * slide cancels any running slide first, so only one animator drives translationX at a time.
 */
package com.calvofen.colorvpn.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.colorvpn.R;

import butterknife.internal.DebouncingOnClickListener;

public class ConnBtnView extends FrameLayout {

  private ImageView connectStartIcon;
  private ImageView connectEndIcon;
  private ImageView connectedStartIcon;
  private ImageView connectButton;
  private RelativeLayout connectBackground;
  private ObjectAnimator slideToStartAnimator;
  private ObjectAnimator slideToEndAnimator;
  private OnConnBtnListener listener;

  private void slideToEnd(int duration, boolean showAfter) {
    connectButton.setClickable(false);
    // Cancelling an animator also fires its onAnimationEnd, so cutting short a slide to the start
    // still applies the disconnected look.
    cancelAnimator(slideToStartAnimator);
    cancelAnimator(slideToEndAnimator);
    slideToEndAnimator = ObjectAnimator
            .ofFloat(connectButton, "translationX", 0, connectBackground.getWidth() - connectButton.getWidth());
    slideToEndAnimator.setDuration(duration);
    if (!slideToEndAnimator.isRunning()) {
      slideToEndAnimator.start();
    }
    slideToEndAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // showConnected passes false here, so its instant jump does not switch the look back to
        // connecting.
        if (!showAfter) {
          return;
        }
        showConnecting();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
  }

  private void bindListeners() {
    connectBackground.setOnClickListener(this::onButtonClick);
    connectButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // first disable button
        if (listener != null) {
          // Disabled before the callback so a second tap cannot start another connect. The caller
          // must call enableClick to re-arm it.
          connectButton.setClickable(false);
          listener.onConnBtnClick();
        }
      }
    });
  }

  private void onButtonClick(View v) {
    // Taps on the track only count while the knob is clickable. performClick then routes them
    // through the knob's debounced handler above.
    if (connectButton.isClickable()) {
      connectButton.performClick();
    }
  }

  private void cancelAnimator(ObjectAnimator animator) {
    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
  }

  private void initView(Context context) {
    LayoutInflater.from(context).inflate(R.layout.view_connect_btn, this);
    connectButton = findViewById(R.id.iv_connect_btn);
    connectEndIcon = findViewById(R.id.iv_connect_end);
    connectStartIcon = findViewById(R.id.iv_connect_start);
    connectedStartIcon = findViewById(R.id.iv_connected_start);
    connectBackground = findViewById(R.id.rl_connrct);
    bindListeners();
  }

  public ConnBtnView(@NonNull Context context) {
    this(context, null);
  }

  public ConnBtnView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs, 0);
    initView(context);
  }

  public void showDisconnected() {
    connectButton.setImageResource(R.drawable.icon_connect_btn);
    connectBackground.setBackgroundResource(R.drawable.shape_disconnect_status);
    connectedStartIcon.setVisibility(GONE);
    connectStartIcon.setVisibility(GONE);
    connectEndIcon.setVisibility(VISIBLE);
  }

  public void showConnecting() {
    connectBackground.setBackgroundResource(R.drawable.shape_disconnect_status);
    connectEndIcon.setVisibility(GONE);
    connectStartIcon.setVisibility(VISIBLE);
  }

  public void showConnected() {
    // When the translation read here is at or below zero, the knob jumps to the end with zero
    // duration before the connected look is applied.
    if (connectBackground.getTranslationX() <= 0) {
      slideToEnd(0, false);
    }
    connectButton.setImageResource(R.drawable.icon_connected_btn);
    connectBackground.setBackgroundResource(R.drawable.shape_connected_status);
    connectedStartIcon.setVisibility(VISIBLE);
    connectStartIcon.setVisibility(GONE);
    connectEndIcon.setVisibility(GONE);
  }

  public void slideToStart(long duration) {
    connectButton.setClickable(false);
    cancelAnimator(slideToStartAnimator);
    cancelAnimator(slideToEndAnimator);
    // The reverse of slideToEnd, running from the end offset back to 0. When it ends it applies
    // the disconnected look.
    slideToStartAnimator = ObjectAnimator
            .ofFloat(connectButton, "translationX", connectBackground.getWidth() - connectButton.getWidth(), 0);
    slideToStartAnimator.setDuration(duration);
    if (!slideToStartAnimator.isRunning()) {
      slideToStartAnimator.start();
    }
    slideToStartAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        showDisconnected();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
  }

  public void slideToStartNow() {
    slideToStart(0L);
  }

  public void slideToStartSlow() {
    slideToStart(500L);
  }

  public void slideToEndSlow() {
    slideToEnd(500, true);
  }

  public void enableClick() {
    connectButton.setClickable(true);
  }

  public void setOnConnBtnListener(OnConnBtnListener listener) {
    this.listener = listener;
  }

  /**
   * Listeners
   */
  public interface OnConnBtnListener {
    void onConnBtnClick();
  }
}
