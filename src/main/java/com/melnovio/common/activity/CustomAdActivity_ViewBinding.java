/*
 * Connects CustomAdActivity to its layout. The constructor looks up the fl_splash FrameLayout
 * under the given root, which is the window's decor view by default, and stores it in flSplash;
 * unbind clears that field again. Each instance can be unbound once, and a second call throws
 * IllegalStateException.
 */
package com.melnovio.common.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class CustomAdActivity_ViewBinding implements Unbinder {
    private CustomAdActivity target;

    @UiThread
    public CustomAdActivity_ViewBinding(CustomAdActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CustomAdActivity_ViewBinding(CustomAdActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails at bind time if the id is missing or the view is not a
        // FrameLayout.
        target.flSplash = Utils.findRequiredViewAsType(source, R.id.fl_splash, "field 'flSplash'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CustomAdActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the field, so a repeated unbind fails the null check above.
        this.target = null;

        target.flSplash = null;
    }
}
