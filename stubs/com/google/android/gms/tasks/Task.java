// Stand-in for the Google Play services Task (used by the Firebase stand-ins): a task that is already
// complete; listeners run at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (exception == null) l.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (exception != null) l.onFailure(exception);
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        l.onComplete(this);
        return this;
    }
}
