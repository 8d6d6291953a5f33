/*
 * An image view with no behavior beyond AppCompatImageView; its three constructors pass their
 * arguments unchanged to the matching superclass constructors, for creation from code, from XML,
 * or with a default style attribute.
 */
package com.melnovio.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class PlainImageView extends AppCompatImageView {
    public PlainImageView(Context context) {
        super(context);
    }

    public PlainImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlainImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
