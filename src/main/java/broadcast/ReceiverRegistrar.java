/*
 * Takes receivers from the factory in ReceiverLifecycle.Provider and keeps the active one in a
 * static field guarded by the class lock. attach builds a receiver bound to this registrar's
 * callback and installs it. detach removes whichever receiver is installed, even one from another
 * registrar.
 */
package broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import broadcast.ReceiverLifecycle.Provider;
import broadcast.ReceiverLifecycle.ReceiverFactory;

// Keeps one active receiver shared by all registrars; attaching replaces the previous one.
public class ReceiverRegistrar {

    private static ReceiverLifecycle activeReceiver = null; // Статический объект находится в памяти на протяжении всего срока жизни программы

    private final Runnable callback;

    private ReceiverFactory factory = null;

    public ReceiverRegistrar(Runnable callback) {
        this.callback = callback;
    }

    public void attach(@NonNull  Context context) {

        detach(context);

        final ReceiverFactory factory = Provider.getInstance();

        if (factory == null)
            return;

        final ReceiverLifecycle newReceiver = factory.createReceiver(context, this.callback);

        // If another thread installed a receiver between the detach above and this block, it is
        // detached here before being replaced.
        synchronized (ReceiverRegistrar.class) {
            final ReceiverLifecycle previousReceiver = activeReceiver;
            if (previousReceiver != null) {
                previousReceiver.detach(context);
            }
            activeReceiver = newReceiver;
            newReceiver.attach(context);
        }
    }

    public void detach(@Nullable Context context) {

        final ReceiverLifecycle currentReceiver;
        // Reading and clearing the field under the lock lets only one caller obtain each receiver.
        // That receiver's detach then runs outside the lock.
        synchronized (ReceiverRegistrar.class) {
            currentReceiver = activeReceiver;
            activeReceiver = null;
        }

        if (currentReceiver != null) {
            currentReceiver.detach(context);
        }
    }
}
