/*
 * Wires the click handlers of a SettingActivity layout. The constructor looks up eleven required
 * views under a root view, keeps each in a field, and gives it a debounced listener that calls the
 * matching no-argument method on the activity. unbind reverses this: it clears the activity
 * reference, then detaches each listener and drops each view. Construct once before any unbind
 * call, and call unbind at most once.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind uses null here as its marker that bindings were already cleared.
   */
  private SettingActivity target;

  /**
   * Each view is kept only so unbind can later detach its listener.
   */
  private View viewAbout;

  private View viewBack;

  private View viewAppProxy;

  private View viewKillSwitch;

  private View viewFeedback;

  private View viewRate;

  private View viewProtocol;

  private View viewWhatsapp;

  private View viewPremium;

  private View viewShare;

  private View viewRecording;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // Uses the window's decor view as the root, so the lookups search the whole activity window.
    // The content view must already be set, or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    // One local is reused for every lookup; the field assignment after each lookup is what keeps
    // the reference.
    View view;
    // findRequiredView throws IllegalStateException when the id is absent under source. The
    // description string names the handler so that error message says which binding failed.
    view = Utils.findRequiredView(source, R.id.ll_about, "method 'onAboutClicked'");
    viewAbout = view;
    // ButterKnife's debouncing listener ignores a click that arrives while an earlier click is
    // still pending on the main thread, so a double tap runs onAboutClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        // Calls the captured constructor parameter, not the field, so clearing the field alone
        // would not stop this call; removing the listener does.
        target.onAboutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_kill_switch, "method 'onKillSwitchClicked'");
    viewKillSwitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onKillSwitchClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_protocol, "method 'onProtocolClicked'");
    viewProtocol = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onProtocolClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_share, "method 'onShareClicked'");
    viewShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onShareClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_app_proxy, "method 'onAppProxyClicked'");
    viewAppProxy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onAppProxyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_whatsapp, "method 'onWhatsappClicked'");
    viewWhatsapp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onWhatsappClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_rate, "method 'onRateClicked'");
    viewRate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onRateClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onBackClicked'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onBackClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_premium, "method 'onPremiumClicked'");
    viewPremium = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onPremiumClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_feedback, "method 'onFeedbackClicked'");
    viewFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onFeedbackClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_recording, "method 'onRecordingClicked'");
    viewRecording = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
          View v) {
        target.onRecordingClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind fails here instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Setting the listener to null releases the anonymous listener, which holds the activity, from
    // a view that may outlive it.
    viewAbout.setOnClickListener(null);
    viewAbout = null;
    viewKillSwitch.setOnClickListener(null);
    viewKillSwitch = null;
    viewProtocol.setOnClickListener(null);
    viewProtocol = null;
    viewShare.setOnClickListener(null);
    viewShare = null;
    viewAppProxy.setOnClickListener(null);
    viewAppProxy = null;
    viewWhatsapp.setOnClickListener(null);
    viewWhatsapp = null;
    viewRate.setOnClickListener(null);
    viewRate = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewPremium.setOnClickListener(null);
    viewPremium = null;
    viewFeedback.setOnClickListener(null);
    viewFeedback = null;
    viewRecording.setOnClickListener(null);
    viewRecording = null;
  }
}
