/*
 * Shared constant state for ConfigDrawable, holding the mask of changing configurations and the
 * flags; newDrawable builds a new drawable from this state.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

final class DrawableConfigState extends Drawable.ConstantState {
    int changingConfigurations;
    int flags;

    DrawableConfigState(@Nullable DrawableConfigState drawableConfigState) {
        // A null source leaves both fields at zero; otherwise both values are copied across.
        if (drawableConfigState != null) {
            this.changingConfigurations = drawableConfigState.changingConfigurations;
            this.flags = drawableConfigState.flags;
        }
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        return this.changingConfigurations;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable() {
        return new ConfigDrawable(this);
    }
}
