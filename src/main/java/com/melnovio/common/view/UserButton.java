/*
 * A button made of a RelativeLayout background holding one label, inflated into this FrameLayout
 * and bound on construction. XML attributes set the label text, and the light look is applied when
 * isDark is false. After that, setBtnbg swaps the background and text color between two states,
 * and setText replaces the label.
 */
package com.melnovio.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.R;
import com.melnovio.common.R2;

public class UserButton extends FrameLayout {
    @BindView(R2.id.tv)
    TextView tv;
    @BindView(R2.id.rl_content)
    RelativeLayout rlContent;

    public UserButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_button, this);
        ButterKnife.bind(this);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.UserButton);
        String content = array.getString(R.styleable.UserButton_content);
        // isDark defaults to true, so leaving it out keeps whatever look the inflated layout
        // already has.
        boolean isDark = array.getBoolean(R.styleable.UserButton_isDark,true);

        array.recycle();
        tv.setText(content);
        if (!isDark) {
            tv.setTextColor(getResources().getColor(R.color.color_dark_light_text));
            rlContent.setBackgroundResource(R.drawable.user_btn_light_bg);
        }
    }
    /**
     * Overrides the look the constructor chose. True selects the dark background with the sel text
     * color; false selects the disable background with the nor text color.
     */
    public void setBtnbg(boolean isDia){
        if (isDia) {
            rlContent.setBackgroundResource(R.drawable.user_btn_dark_bg);
            tv.setTextColor(getResources().getColor(R.color.color_user_btn_text_sel));
        } else {
            rlContent.setBackgroundResource(R.drawable.user_btn_disable_bg);
            tv.setTextColor(getResources().getColor(R.color.color_user_btn_text_nor));
        }
    }

    public void setText(String text) {
        // tv is null once its binder has been unbound, so a late call does nothing instead of
        // throwing.
        if (tv != null) {

            tv.setText(text);
        }
    }
}
