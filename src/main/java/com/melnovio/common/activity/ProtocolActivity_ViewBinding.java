/*
 * Links ProtocolActivity to its layout. For each of the four protocol items it finds the view by
 * id, stores it as a SettingItemView in the activity's field, and routes its clicks to the
 * matching click method through a debouncing listener. The raw views are kept here so unbind can
 * remove each listener. unbind can run once, and a second call throws IllegalStateException.
 */
package com.melnovio.common.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvofen.colorvpn.R;
import com.melnovio.common.view.SettingItemView;

public class ProtocolActivity_ViewBinding implements Unbinder {
    private ProtocolActivity target;

    /**
     * These four raw views carry the click listeners, one per item, and unbind clears them
     * together with the activity's fields.
     */
    private View autoView;
    private View sswView;
    private View tcpView;
    private View gtsView;

    @UiThread
    public ProtocolActivity_ViewBinding(ProtocolActivity target) {
        // The one-argument form searches the whole window, starting from its decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ProtocolActivity_ViewBinding(ProtocolActivity target, View source) {
        this.target = target;

        // A missing id makes findRequiredView fail at bind time, with a message naming both the
        // field and the method.
        autoView = Utils.findRequiredView(source, R.id.proto_auto, "field 'protoAuto' and method 'onProtoAutoClicked'");
        target.protoAuto = Utils.castView(autoView, R.id.proto_auto, "field 'protoAuto'", SettingItemView.class);
        // saveProtocol does not mark the item as checked, so a second quick tap would pass the
        // isChecked test again before the activity finishes. Debouncing drops such a tap.
        autoView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProtoAutoClicked();
            }
        });
        sswView = Utils.findRequiredView(source, R.id.proto_ssw, "field 'protoSsw' and method 'onProtoSswClicked'");
        target.protoSsw = Utils.castView(sswView, R.id.proto_ssw, "field 'protoSsw'", SettingItemView.class);
        sswView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProtoSswClicked();
            }
        });
        // The proto_tcp view calls onProtoTcpClicked, which saves the mode "SS".
        tcpView = Utils.findRequiredView(source, R.id.proto_tcp, "field 'protoTcp' and method 'onProtoTcpClicked'");
        target.protoTcp = Utils.castView(tcpView, R.id.proto_tcp, "field 'protoTcp'", SettingItemView.class);
        tcpView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProtoTcpClicked();
            }
        });
        gtsView = Utils.findRequiredView(source, R.id.proto_gts, "field 'protoGts' and method 'onProtoGtsClicked'");
        target.protoGts = Utils.castView(gtsView, R.id.proto_gts, "field 'protoGts'", SettingItemView.class);
        gtsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProtoGtsClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ProtocolActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared first, so a repeated unbind fails the null check rather than
        // touching views that are already released.
        this.target = null;

        target.protoAuto = null;
        target.protoSsw = null;
        target.protoTcp = null;
        target.protoGts = null;

        // Each listener is removed before its reference is dropped, so no click reaches the
        // activity after its fields are null.
        autoView.setOnClickListener(null);
        autoView = null;
        sswView.setOnClickListener(null);
        sswView = null;
        tcpView.setOnClickListener(null);
        tcpView = null;
        gtsView.setOnClickListener(null);
        gtsView = null;
    }
}
