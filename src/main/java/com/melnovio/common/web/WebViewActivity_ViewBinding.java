/*
 * Binds WebViewActivity's action bar and content layout by finding required children under a
 * source view. Unbind nulls both fields and the activity reference, and it throws if called twice.
 */
package com.melnovio.common.web;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.common.R;
import com.melnovio.common.widget.TikActionBar;

public class WebViewActivity_ViewBinding implements Unbinder {
    private WebViewActivity target;

    @UiThread
    public WebViewActivity_ViewBinding(WebViewActivity target) {
        // Searches from the window's decor view, so the activity's content view must be set before
        // binding.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;

        // Throws at bind time if either id is missing or holds another view type.
        target.tikActionBar = Utils.findRequiredViewAsType(source, R.id.tik_action_bar, "field 'tikActionBar'", TikActionBar.class);
        target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WebViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tikActionBar = null;
        target.content = null;
    }
}
