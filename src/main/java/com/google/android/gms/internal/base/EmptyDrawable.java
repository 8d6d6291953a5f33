/*
 * A Drawable that paints nothing. One instance and one constant state are created when the class
 * loads, and EmptyConstantState.newDrawable returns that same instance, so each copy made through
 * the constant state is the singleton.
 */
package com.google.android.gms.internal.base;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

final class EmptyDrawable extends Drawable {
    private static final EmptyDrawable instance = new EmptyDrawable();
    private static final EmptyConstantState constantState = new EmptyConstantState(null);

    private EmptyDrawable() {
    }

    static EmptyDrawable getInstance() {
        return instance;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
    }

    @Override // android.graphics.drawable.Drawable
    public final Drawable.ConstantState getConstantState() {
        return constantState;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -2 is PixelFormat.TRANSPARENT, which tells the view system that nothing is drawn.
        return -2;
    }

    /**
     * Alpha and color filters have no effect because no pixels are ever drawn.
     */
    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(@Nullable ColorFilter colorFilter) {
    }
}
