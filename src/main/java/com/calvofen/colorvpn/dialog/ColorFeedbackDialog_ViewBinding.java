/*
 * Connects a ColorFeedbackDialog to its layout. The constructor finds the two text fields, stores
 * them on the dialog, and hooks the submit and close views to the dialog's handlers. unbind
 * reverses this and may be called only once.
 */
package com.calvofen.colorvpn.dialog;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class ColorFeedbackDialog_ViewBinding implements Unbinder {
  private ColorFeedbackDialog target;

  private View viewSubmit;

  private View viewClose;

  @UiThread
  public ColorFeedbackDialog_ViewBinding(ColorFeedbackDialog target, View source) {
    this.target = target;

    View view;
    target.etFeedback = Utils.findRequiredViewAsType(source, R.id.et_feedback, "field 'etFeedback'", EditText.class);
    target.etMail = Utils.findRequiredViewAsType(source, R.id.et_mail, "field 'etMail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_submit, "method 'onFeedbackSubmitClicked'");
    viewSubmit = view;
    // DebouncingOnClickListener ignores a click that arrives right after another, so rapid taps do
    // not submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedbackSubmitClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_close, "method 'onDialogCloseClicked'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialogCloseClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ColorFeedbackDialog target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etFeedback = null;
    target.etMail = null;

    // Clearing the listeners drops their references to the dialog.
    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
  }
}
