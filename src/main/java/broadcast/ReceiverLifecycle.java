/*
 * Two-step receiver contract: attach starts the receiver with a context, and detach ends it with a
 * context that may be null. ReceiverFactory builds receivers from a context and a callback.
 * Provider holds the process-wide factory.
 */
package broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ReceiverLifecycle {
    // Отправная точка
    void attach(@NonNull Context context);
    // Конечная точка
    void detach(@Nullable Context context);

    static interface ReceiverFactory {
        @NonNull
        ReceiverLifecycle createReceiver(Context context, Runnable callback);
    }

    static class Provider {
        @NonNull
        private static ReceiverFactory instance = new NoOpReceiver();

        /**
         * Null is rejected, so together with the non-null default, getInstance never returns null.
         */
        public static void setInstance(ReceiverFactory generator) {
            if (generator == null)
                throw new NullPointerException("generator");
            instance = generator;
        }

        public static ReceiverFactory getInstance() {
            return instance;
        }
    }
}
