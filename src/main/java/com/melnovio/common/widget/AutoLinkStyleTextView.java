/*
 * A text view that turns chosen phrases of its own text into colored clickable links, and can put
 * an image, centered on the text line, in front of a given text. The constructor reads the XML
 * attributes once; they supply the phrase list, link color, underline flag, mode and image
 * resource that later calls use. Links are built at construction and again on each setTextValue
 * call, always against the view's current text. Clicks report the phrase's position to the
 * listener set with setOnClickCallBack.
 */
package com.melnovio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.melnovio.common.R;

public class AutoLinkStyleTextView extends AppCompatTextView {

    /**
     * Receives the zero-based position of the clicked phrase in the comma-separated list, not its
     * character offset in the text.
     */
    public interface OnLinkClickListener {
        void onLinkClick(int index);
    }

    /**
     * Read from the type attribute for each instance. It decides whether setStartImageText acts
     * on this view.
     */
    private int type = 1;
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;

    /**
     * Link color kept when the default_color attribute is absent.
     */
    private int defaultColor = Color.parseColor("#1C82A1");
    /**
     * Comma-separated phrases to make clickable; null or empty leaves the text untouched.
     */
    private String textValue = null;

    private boolean hasUnderLine = false;

    /**
     * Drawable resource for setStartImageText; 0 means none and makes that method do nothing.
     */
    private int startImageRes;

    public AutoLinkStyleTextView(Context context) {
        this(context, null);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private OnLinkClickListener onClickCallBack;

    /**
     * Splits textValue on commas and puts one ClickableSpan on the first match of each phrase. It
     * then replaces the view's text and installs the movement method that delivers clicks.
     */
    private void applySpans() {
        if (!TextUtils.isEmpty(textValue)) {
            String[] linkTexts;
            if (textValue.contains(",")) {
                linkTexts = textValue.split(",");
            } else {
                linkTexts = new String[] {textValue};
            }
            // toString drops any earlier spans, so each call rebuilds every link from plain text.
            // Trimming also removes leading or trailing whitespace from what is shown.
            String value = getText().toString().trim();
            SpannableString spannableString = new SpannableString(value);
            for (int x = 0; x < linkTexts.length; x++) {
                String text = linkTexts[x];
                // Example: phrases "Terms,Privacy" in "Read Terms and Privacy" give span 5..10
                // with index 0 and span 15..22 with index 1.
                int start = value.indexOf(text);
                // 文本中找不到的链接文字不设置点击
                if (start < 0) {
                    continue;
                }
                // Copied for the anonymous class; skipped phrases still count, so indexes match
                // positions in the attribute list.
                int i = x;
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(defaultColor);
                        ds.setUnderlineText(hasUnderLine);
                        ds.clearShadowLayer();
                        invalidate();
                    }

                    @Override
                    public void onClick(@NonNull View widget) {
                        if (onClickCallBack != null) {
                            onClickCallBack.onLinkClick(i);
                        }
                        if (widget instanceof TextView) {
                            ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                        }
                        invalidate();
                    }
                }, start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A transparent highlight hides the press background. LinkMovementMethod is needed for
            // onClick to fire.
            setHighlightColor(Color.TRANSPARENT);
            setText(spannableString);
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.AutoLinkStyleTextView,
                defStyleAttr, 0);
        type = tArray.getInt(R.styleable.AutoLinkStyleTextView_type, TYPE_IMAGE);
        textValue = tArray.getString(R.styleable.AutoLinkStyleTextView_text_value);
        defaultColor = tArray.getColor(R.styleable.AutoLinkStyleTextView_default_color, defaultColor);
        hasUnderLine = tArray.getBoolean(R.styleable.AutoLinkStyleTextView_has_under_line, hasUnderLine);
        startImageRes = tArray.getResourceId(R.styleable.AutoLinkStyleTextView_start_image, 0);

        // Runs after every attribute is read, so the color and underline values are in place; the
        // XML text was already set by the super constructor.
        applySpans();

        tArray.recycle();
    }

    public void setOnClickCallBack(OnLinkClickListener onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
    }

    private class CenteredImageSpan extends ImageSpan {

        private CenteredImageSpan(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            Drawable drawable = getDrawable();

            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // Puts the drawable's middle at the middle of ascent and descent. Example: y=100,
            // ascent=-40, descent=10, drawable bottom 30 gives (110+60)/2-15=70, so it spans
            // 70..100 around 85.
            int transY = (y + metrics.descent + y + metrics.ascent) / 2 - drawable.getBounds().bottom / 2;

            canvas.save();
            canvas.translate(x, transY);
            drawable.draw(canvas);

            canvas.restore();
        }
    }

    /**
     * Acts only when type is TYPE_TEXT, non-empty text is given and an image resource is set;
     * otherwise the text stays unchanged. No link spans are added here.
     */
    public void setStartImageText(CharSequence text) {
        if (type == TYPE_TEXT) {
            if (!TextUtils.isEmpty(text) && startImageRes != 0) {
                // The image replaces the first of the three spaces; the other two leave a gap
                // before the text.
                SpannableString spannableString = new SpannableString("   " + text);
                ImageSpan span = new CenteredImageSpan(getContext(), startImageRes);
                spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(spannableString);
            }
        }
    }

    /**
     * Rebuilds links against the text already shown, so set the text before calling this.
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
        applySpans();
    }
}
