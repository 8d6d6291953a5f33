package com.melnovio.common.dialog;

import android.text.TextUtils;
import android.util.Patterns;

import com.rxjava.rxlife.RxLife;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.base.BaseDialogFragment;

/**
 * Feedback form: the subclass supplies the layout and calls submitFeedback with the typed texts.
 * An empty text or a malformed e-mail is refused with a message; otherwise the feedback goes to
 * the server and the dialog closes once it is accepted.
 */
public abstract class FeedbackDialog extends BaseDialogFragment {

    protected void submitFeedback(String text, String mail) {
        String feedback = text == null ? "" : text.trim();
        String email = mail == null ? "" : mail.trim();
        if (TextUtils.isEmpty(feedback)) {
            ToastUtils.showToast(getContext(), "Please enter your feedback");
            return;
        }
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.showToast(getContext(), "Please enter a valid email address");
            return;
        }
        ApiService.getInstance().sendFeedback(feedback, email)
                .as(RxLife.asOnMain(this))
                .subscribe(response -> onFeedbackSent(), this::onFeedbackFailed);
    }

    private void onFeedbackSent() {
        ToastUtils.showToast(getContext(), "Thanks for your feedback");
        dismissAllowingStateLoss();
    }

    private void onFeedbackFailed(Throwable throwable) {
        ToastUtils.showToast(getContext(), getString(R.string.tt_sys_error));
    }
}
