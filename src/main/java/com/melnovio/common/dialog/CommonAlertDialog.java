/*
 * Builds and shows a modal alert with an optional title, an optional message and either one button
 * or a left/right pair. The Builder only collects strings, listeners and styling. create() passes
 * them all to the private constructor, which inflates the layout and calls bindViews() at once, so
 * the views are ready before show(). bindViews() sets visibility from the collected values, and
 * onClick() routes each tap by view id, dismissing on its own only when no listener was given.
 * Apart from setContent(), nothing changes the dialog after create().
 */
package com.melnovio.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.melnovio.common.R;
import com.melnovio.common.widget.AutoLinkStyleTextView;

import java.util.Map;

/**
 * 自定义alert弹窗
 * <p>
 * 该弹窗可自定义标题 内容
 * <p>
 * 一，支持两个按钮，左边和右边，可自定义文字和实现
 * <p>
 * 二，支持自定义单个按钮，可灵活传入文字和实现
 */

public class CommonAlertDialog extends Dialog implements android.view.View.OnClickListener {

    private TextView titleText;//提示的标题
    private Context context;
    /**
     * Position codes passed to ButtonClickListener.onClick: single and left both pass 0, and right
     * passes 1.
     */
    private static final int BUTTON_SINGLE = 0;
    private static final int BUTTON_LEFT = 0;
    private static final int BUTTON_RIGHT = 1;
    private ButtonClickListener singleClickListener;
    private ButtonClickListener leftClickListener;
    private ButtonClickListener rightClickListener;
    private AutoLinkStyleTextView contentText;//提示内容
    private TextView rightButton;//右边按钮文字
    private TextView leftButton;
    private TextView singleButton;
    private String singleText;
    private String content;
    private String rightText;
    private String leftText;
    private String title;
    /**
     * Set by the Builder; true shows only singleButton and hides the whole left/right container.
     */
    private boolean singleButtonMode;
    private View dualContainer;
    private String contentValue;
    /**
     * Zero means the content view keeps the layout's gravity, because bindViews() applies only
     * nonzero values.
     */
    private int gravity;
    private AutoLinkStyleTextView.OnLinkClickListener contentClickCallback;
    /**
     * Applied through TextView.setTextSize, which reads the number as scaled pixels; zero or
     * negative keeps the layout's size.
     */
    private int textSize;
    private Map<String, String> params;

    private CommonAlertDialog(Context context, ButtonClickListener leftClickListener,
                              ButtonClickListener rightClickListener, String title, String content,
                              ButtonClickListener singleClickListener, String singleText,
                              String leftText, String rightText, boolean singleButtonMode,
                              String contentValue, AutoLinkStyleTextView.OnLinkClickListener callback,
                              int gravity, int textSize) {
        // The content view is set here rather than in onCreate so bindViews() can find the views
        // at once and setContent() works before the dialog is shown. Tapping outside does not
        // close it, but the back key still can, since cancelable is left at its default.
        super(context, R.style.alert_dialog);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_common_alert);
        this.context = context;
        this.singleClickListener = singleClickListener;
        this.rightClickListener = rightClickListener;
        this.leftClickListener = leftClickListener;
        this.singleText = singleText;
        this.rightText = rightText;
        this.leftText = leftText;
        this.content = content;
        this.singleButtonMode = singleButtonMode;
        this.title = title;
        this.contentValue = contentValue;
        this.gravity = gravity;
        contentClickCallback=callback;
        this.textSize=textSize;

        bindViews();
    }

    private void bindViews() {
        contentText = (AutoLinkStyleTextView) findViewById(R.id.common_alert_dialog_content_text);
        titleText = (TextView) findViewById(R.id.common_alert_dialog_title_text);
        rightButton = (TextView) findViewById(R.id.common_alert_dialog_right_text);
        leftButton = (TextView) findViewById(R.id.common_alert_dialog_left_text);
        singleButton = (TextView) findViewById(R.id.common_alert_dialog_single_text);
        dualContainer = findViewById(R.id.common_alert_dialog_dual_container);
        // The two modes exclude each other. The left and right buttons keep their click listeners
        // even while their container is gone.
        singleButton.setVisibility(singleButtonMode ? View.VISIBLE : View.GONE);
        dualContainer.setVisibility(singleButtonMode ? View.GONE : View.VISIBLE);
        singleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        // An empty or null text leaves the label the layout defines; for example,
        // setSingleButton(listener) with no text keeps the layout's default label.
        if (!TextUtils.isEmpty(leftText)) {
            leftButton.setText(leftText);
        }
        if (!TextUtils.isEmpty(rightText)) {
            rightButton.setText(rightText);
        }
        if (!TextUtils.isEmpty(singleText)) {
            singleButton.setText(singleText);
        }
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
            // The link value and its click callback are attached only when there is content to
            // show, so a contentValue given with empty content is dropped.
            if (!TextUtils.isEmpty(contentValue)){
                contentText.setTextValue(contentValue);
                contentText.setOnClickCallBack(contentClickCallback);
            }
            if (gravity!=0){
                contentText.setGravity(gravity);
            }
        } else {
            // With no message, the content view is removed from layout rather than left as an
            // empty gap.
            contentText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Runs whether or not content is empty, but only a positive size is applied.
        if (textSize > 0) {
            contentText.setTextSize(textSize);
        }
    }

    /**
     * Replaces the message after creation and shows the view again if bindViews() hid it. An empty
     * or null msg changes nothing. Link value, gravity and size already on the view are left as
     * they were.
     */
    public Dialog setContent(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            content = msg;
            contentText.setText(msg);
            contentText.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Override
    public void onClick(View view) {
        // A registered listener is called instead of dismiss(), so it must dismiss the dialog
        // itself if it should close; with no listener, the tap just closes it. For example,
        // setRightButton("OK", l) makes a right tap call l.onClick(dialog, 1) and leaves the
        // dialog open until l dismisses it.
        int id = view.getId();
        if (id == R.id.common_alert_dialog_right_text) {
            if (rightClickListener == null) {
                dismiss();
            } else {
                rightClickListener.onClick(this, BUTTON_RIGHT);
            }
        } else if (id == R.id.common_alert_dialog_left_text) {
            if (leftClickListener == null) {
                dismiss();
            } else {
                leftClickListener.onClick(this, BUTTON_LEFT);
            }
        } else if (id == R.id.common_alert_dialog_single_text) {
            if (singleClickListener == null) {
                dismiss();
            } else {
                singleClickListener.onClick(this, BUTTON_SINGLE);
            }
        }
    }

    /**
     * Receives the dialog as a DialogInterface so a handler can dismiss it, plus the position code
     * of the tapped button.
     */
    public interface ButtonClickListener {
        void onClick(DialogInterface dialogInterface, int position);
    }


    /**
     * Each setter returns the same Builder for chaining, and a later call overwrites the value
     * from an earlier one.
     */
    public static class Builder {
        private String leftText;
        private String content;
        private String rightText;
        private String title;
        private String singleText;
        private Context context;
        private boolean singleButtonMode = false;
        private ButtonClickListener leftListener;
        private ButtonClickListener rightListener;
        private String contentValue;
        private ButtonClickListener singleListener;
        private int gravity;
        private AutoLinkStyleTextView.OnLinkClickListener contentClickCallback;
        private int textSize;

        public Builder(Context con) {
            context = con;
        }

        /**
         * The resource overloads resolve the string immediately through the Builder's context, so
         * that context must be non-null by then.
         */
        public Builder setLeftButton(@StringRes int left, ButtonClickListener listener) {
            leftText = context.getResources().getString(left);
            leftListener = listener;
            return this;
        }

        public Builder setRightButton(@StringRes int right, ButtonClickListener listener) {
            rightText = context.getResources().getString(right);
            rightListener = listener;
            return this;
        }

        public Builder setRightButton(String rightText, ButtonClickListener listener) {
            this.rightListener = listener;
            this.rightText = rightText;
            return this;
        }

        public Builder setLeftButton(String leftText, ButtonClickListener listener) {
            leftListener = listener;
            this.leftText = leftText;
            return this;
        }

        /**
         * Every setSingleButton variant switches on single-button mode, and no setter switches it
         * off. Left/right settings on the same Builder are then hidden.
         */
        public Builder setSingleButton(@StringRes int single, ButtonClickListener listener) {
            singleText = context.getResources().getString(single);
            singleListener = listener;
            singleButtonMode = true;
            return this;
        }

        public Builder setSingleButton(ButtonClickListener listener) {
            singleListener = listener;
            singleButtonMode = true;
            return this;
        }

        public Builder setSingleButton(String singleText, ButtonClickListener listener) {
            singleListener = listener;
            this.singleText = singleText;
            singleButtonMode = true;
            return this;
        }

        public Builder setContentValue(String value){
            contentValue=value;
            return this;
        }

        /**
         * Each call builds a fresh dialog from the current values, so one Builder can produce
         * several dialogs.
         */
        public CommonAlertDialog create() {
            return new CommonAlertDialog(context, leftListener, rightListener, title, content,
                    singleListener, singleText, leftText, rightText, singleButtonMode,contentValue, contentClickCallback,gravity,textSize);
        }

        /**
         * Sets only the listener, keeping any text set earlier or else the layout's default.
         */
        public Builder setLeftListener(ButtonClickListener listener) {
            leftListener = listener;
            return this;
        }

        public Builder setRightListener(ButtonClickListener listener) {
            rightListener = listener;
            return this;
        }

        /**
         * Single mode with no listener or text: the single button shows the layout's label and
         * dismisses when tapped.
         */
        public Builder setSingleMode() {
            singleButtonMode = true;
            return this;
        }

        public Builder setContent(String cont) {
            content = cont;
            return this;
        }

        public Builder setContent(@StringRes int cont) {
            content = context.getResources().getString(cont);
            return this;
        }

        public Builder setTitle(@StringRes int tl) {
            title = context.getResources().getString(tl);
            return this;
        }

        public Builder setTitle(String tl) {
            title = tl;
            return this;
        }

        /**
         * Passed as-is to TextView.setGravity, but a value of 0 is skipped in bindViews().
         */
        public Builder setGravity(int gravity) {
            this.gravity=gravity;
            return this;
        }

        public Builder setContentClickCallback(AutoLinkStyleTextView.OnLinkClickListener callBack) {
            this.contentClickCallback=callBack;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize=textSize;
            return this;
        }
    }
}
