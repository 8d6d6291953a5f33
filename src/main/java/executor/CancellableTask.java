package executor;

/**
 * A wrapper for a task that can be cancelled.
 */
public class CancellableTask implements Runnable, Cancellable {

    private final Runnable task;
    /**
     * volatile so that a cancel from one thread is seen by the thread that later runs the task.
     */
    private volatile boolean cancelled;

    public CancellableTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
        }
    }

    @Override
    public void run() {
        // The flag is checked only at the start. Cancelling while task.run is executing does not
        // interrupt it.
        if (cancelled) {
            // Task has been cancelled, do nothing
            return;
        }

        // Execute the task
        task.run();


    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
