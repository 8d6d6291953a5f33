/*
 * Links PrivacyActivity to its layout. It finds btn_accept and tv_content under the root view,
 * stores them in the activity's fields, and routes button clicks to onViewClicked through a
 * debouncing listener. unbind reverses this once, and a second call throws IllegalStateException.
 */
package com.melnovio.common.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.common.R;
import com.melnovio.common.view.UserButton;

public class PrivacyActivity_ViewBinding implements Unbinder {
    private PrivacyActivity target;

    /**
     * Kept so that unbind can remove the click listener from the same view it was set on.
     */
    private View clickView;

    @UiThread
    public PrivacyActivity_ViewBinding(PrivacyActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PrivacyActivity_ViewBinding(PrivacyActivity target, View source) {
        this.target = target;

        // The button is found as a plain View so the listener can be attached to it, then cast to
        // UserButton for the field.
        clickView = Utils.findRequiredView(source, R.id.btn_accept, "field 'btnAccept' and method 'onViewClicked'");
        target.btnAccept = Utils.castView(clickView, R.id.btn_accept, "field 'btnAccept'", UserButton.class);
        // DebouncingOnClickListener drops a click that follows a handled one too closely, so a
        // double tap runs accept only once.
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
        target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PrivacyActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnAccept = null;
        target.tvContent = null;

        // Removing the listener stops a late click from reaching an activity whose fields are
        // already null.
        clickView.setOnClickListener(null);
        clickView = null;
    }
}
