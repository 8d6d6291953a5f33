/*
 * Supplies the feedback layout to the inherited FeedbackDialog. The submit button passes the typed
 * feedback and mail address to its submitFeedback, and the close icon dismisses the dialog.
 */
package com.calvofen.colorvpn.dialog;

import android.annotation.SuppressLint;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvofen.colorvpn.R;
import com.melnovio.common.dialog.FeedbackDialog;

@SuppressLint("NonConstantResourceId")
public class ColorFeedbackDialog extends FeedbackDialog {
    @BindView(R.id.et_feedback)
    EditText etFeedback;

    @BindView(R.id.et_mail)
    EditText etMail;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_feedback;
    }

    @Override
    protected void initViews() {

    }

    @OnClick(R.id.btn_submit)
    public void onFeedbackSubmitClicked() {
        // Both fields are sent as plain strings, empty when left blank.
        submitFeedback(etFeedback.getText().toString(), etMail.getText().toString());
    }

    @OnClick(R.id.iv_close)
    public void onDialogCloseClicked() {
        dismiss();
    }
}
