/*
 * Connects the engine's service components to a ReceiverLifecycle: each attach and detach the
 * engine makes, with its context, is passed on to the lifecycle. ClashConnector.start installs the
 * Factory, which builds one adapter on every create call.
 */
package com.melnovio.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.github.kr328.clash.service.expose.ServiceComponent;

import broadcast.ReceiverLifecycle;

public class ClashServiceAdapter implements ServiceComponent {

    private final ReceiverLifecycle lifecycle;

    /**
     * The lifecycle is fixed at construction and receives every attach and detach.
     */
    public ClashServiceAdapter(@NonNull ReceiverLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onAttach(@NonNull Context attachedContext) {
        this.lifecycle.attach(attachedContext);
    }

    @Override
    public void onDetach(@Nullable Context attachedContext) {
        this.lifecycle.detach(attachedContext);
    }

    public static class Factory implements ServiceComponent.Factory {
        @Override
        public ServiceComponent create(Context context) {
            // Each call builds a new lifecycle whose callback sends the stop request, the same call
            // ClashConnector.stop() makes.
            return new ClashServiceAdapter(ReceiverLifecycle.Provider.getInstance().createReceiver(context, ()-> startMainService(context)));
        }

        private static void startMainService(Context context) {
            ShadowsocksVpnService.sendStop(context);
        }
    }
}
