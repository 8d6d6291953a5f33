/*
 * Binds UserButton's label and content container by looking up required children in a source view,
 * which defaults to the button itself. Unbind nulls both fields and the button reference, and a
 * second call throws.
 */
package com.melnovio.common.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;

public class UserButton_ViewBinding implements Unbinder {
    private UserButton target;

    @UiThread
    public UserButton_ViewBinding(UserButton target) {
        this(target, target);
    }

    @UiThread
    public UserButton_ViewBinding(UserButton target, View source) {
        this.target = target;

        // Fails at once if the inflated layout lacks either id or holds a different view type
        // there.
        target.tv = Utils.findRequiredViewAsType(source, R.id.tv, "field 'tv'", TextView.class);
        target.rlContent = Utils.findRequiredViewAsType(source, R.id.rl_content, "field 'rlContent'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        UserButton target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv = null;
        target.rlContent = null;
    }
}
