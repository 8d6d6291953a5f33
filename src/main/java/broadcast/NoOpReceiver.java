/*
 * A factory and lifecycle in one object that does nothing. createReceiver ignores its arguments
 * and returns this same object, whose attach and detach are empty. Provider uses it as the default
 * factory.
 */
package broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import broadcast.ReceiverLifecycle.ReceiverFactory;

public class NoOpReceiver implements ReceiverFactory, ReceiverLifecycle {
    @Override
    @NonNull
    public ReceiverLifecycle createReceiver(Context context, Runnable callback) {
        return this;
    }

    @Override
    public void attach(@NonNull Context context) {}

    @Override
    public void detach(@Nullable Context context) {}
}
