/*
 * Executor contract in two styles: post2 and postDelayed3 hand back a Cancellable for the queued
 * command, while execute2 and executeDelayed return nothing. HandlerExecutor also exposes the
 * Handler it uses.
 */
package executor;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Runs tasks right away or after a delay.
 */
public interface Executor2 {

    @NonNull
    Cancellable post2(final @NonNull Runnable command);

    @NonNull
    Cancellable postDelayed3(@NonNull Runnable command, long delay);
    void execute2(final @NonNull Runnable command);

    void executeDelayed(@NonNull Runnable runnable, long delayInMs);
    interface HandlerExecutor extends Executor2 {
        Handler getHandler();
    }
}
