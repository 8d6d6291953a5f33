/*
 * Constant state that yields the shared EmptyDrawable singleton and reports no configuration
 * changes.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

final class EmptyConstantState extends Drawable.ConstantState {
    private EmptyConstantState() {
    }

    /**
     * EmptyDrawable builds its single shared state through this constructor, passing null.
     */
    EmptyConstantState(Marker marker) {
        this();
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        return 0;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable() {
        return EmptyDrawable.getInstance();
    }
}
