/*
 * Binds the splash activity's FrameLayout field to the fl_splash view, and clears it again on
 * unbind so the activity keeps no view reference after teardown.
 */
package com.calvofen.colorvpn.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;

public class ColorSplashActivity_ViewBinding implements Unbinder {
    private ColorSplashActivity target;

    @UiThread
    public ColorSplashActivity_ViewBinding(ColorSplashActivity target) {
        // Uses the window's decor view as the search root, so the activity's layout must already
        // be set before this runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ColorSplashActivity_ViewBinding(ColorSplashActivity target, View source) {
        this.target = target;

        target.mFlSpalsh = Utils.findRequiredViewAsType(source, R.id.fl_splash, "field 'mFlSpalsh'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ColorSplashActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mFlSpalsh = null;
    }
}
