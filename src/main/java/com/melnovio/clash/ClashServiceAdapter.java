package com.melnovio.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.c_2;

import broadcast.ReceiverLifecycle;

/**
 * Forwards attach and detach to the wrapped ReceiverLifecycle.
 */
public class ClashServiceAdapter implements c_2 {

    private final ReceiverLifecycle lifecycle;

    public ClashServiceAdapter(@NonNull ReceiverLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void do__3(@NonNull Context attachedContext) {
        this.lifecycle.attach(attachedContext);
    }

    @Override
    public void if__3(@Nullable Context attachedContext) {
        this.lifecycle.detach(attachedContext);
    }

    public static class Factory implements c_2.a_2 {
        @Override
        public c_2 do__3(Context context) {
            // Each call builds a new lifecycle whose callback runs ClashKt.class__2, the same call
            // ClashConnector.stop() makes.
            return new ClashServiceAdapter(ReceiverLifecycle.Provider2.getInstance().create(context, ()-> startMainService(context)));
        }

        private static void startMainService(Context context) {
            ClashKt.class__2(context);
        }
    }
}
