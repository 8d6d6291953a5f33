/*
 * Shows a connection icon with two ripple images, and reports icon taps and ripple ends through
 * OnConnStateListener. setConnected swaps all three images between the connect and connected sets
 * and stops any running ripple. startRipple then starts a pulsing scale-and-fade on both ripples,
 * so calling the two in that order restarts the pulse with the new images.
 */
package com.calvofen.colorvpn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.colorvpn.R;

import butterknife.internal.DebouncingOnClickListener;

public class ConnStateView extends FrameLayout {

  private ImageView connImage;
  private ImageView ripple1Image;
  private ImageView ripple2Image;

  private OnConnStateListener listener;

  private void initView(Context context) {
    LayoutInflater.from(context).inflate(R.layout.view_conn_state, this);
    connImage = findViewById(R.id.iv_conn);
    ripple1Image = findViewById(R.id.iv_ripple_1);
    ripple2Image = findViewById(R.id.iv_ripple_2);
    bindClick();
  }

  private void bindClick() {
    connImage.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The debouncing base class filters rapid repeat taps, and with no listener the tap is
        // dropped.
        if (listener != null) {
          listener.onConnClick();
        }
      }
    });
  }

  public void setOnConnListener(OnConnStateListener listener) {
    this.listener = listener;
  }

  public ConnStateView(@NonNull Context context) {
    this(context, null);
  }

  public ConnStateView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs, 0);
    initView(context);
  }

  public void setConnected(boolean isConnected) {
    // Clearing here lets a later startRipple run again, since it returns early while both images
    // still hold an animation.
    if (ripple1Image.getAnimation() != null) {
      ripple1Image.clearAnimation();
    }
    if (ripple2Image.getAnimation() != null) {
      ripple2Image.clearAnimation();
    }
    connImage.setImageResource(isConnected ? R.drawable.icon_connected : R.drawable.icon_connect);
    ripple1Image.setImageResource(isConnected ? R.drawable.icon_connected_ripple_1 :R.drawable.icon_connect_ripple_1);
    ripple2Image.setImageResource(isConnected ? R.drawable.icon_connected_ripple_2 :R.drawable.icon_connect_ripple_2);
  }

  public void startRipple() {
    // Skips only when both ripples are animating; if just one is, a new set starts on both.
    if ((ripple1Image.getAnimation() != null && ripple2Image.getAnimation() != null)) {
      return;
    }
    // Passing true makes the children share the set's interpolator. Each pulse grows from 0.8 to
    // 1.18 of the view's size around its center while fading from full to 0.2 opacity, every 1000
    // ms, repeating without end.
    AnimationSet animSet = new AnimationSet(true);
      Animation scaleAnimation = new ScaleAnimation(0.8f, 1.18f, 0.8f, 1.18f,
              Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      scaleAnimation.setDuration(1000);
      scaleAnimation.setRepeatCount(-1);
      Animation alphaAnimation = new AlphaAnimation(1f, 0.2f);
      alphaAnimation.setRepeatCount(-1);
      alphaAnimation.setDuration(1000);
      animSet.addAnimation(scaleAnimation);
      animSet.addAnimation(alphaAnimation);

      // One set instance drives both images, so they pulse in step.
      ripple1Image.startAnimation(animSet);
      ripple2Image.startAnimation(animSet);
      animSet.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // Forwards the end of the pulse set to the listener, if one is registered.
          if (listener != null) {
            listener.onRippleCycle();
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
  }

  /**
   * Listeners of view
   */
  public interface OnConnStateListener {
    void onConnClick();

    void onRippleCycle();
  }
}
