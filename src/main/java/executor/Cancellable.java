package executor;

/**
 * Interface for cancellable tasks.
 */
public interface Cancellable {
    /**
     * Cancels the task.
     */
    void cancel();

    /**
     * Returns whether the task has been cancelled.
     *
     * @return true if the task has been cancelled, false otherwise.
     */
    boolean isCancelled();
}
