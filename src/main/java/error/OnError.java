package error;

import io.reactivex.functions.Consumer;

/**
 * Rx error consumer that receives the throwable as an ErrorInfo; the lambda form of
 * ErrorSubscriber.
 */
public interface OnError extends Consumer<Throwable> {
    @Override
    default void accept(Throwable throwable) throws Exception {
        onError(new ErrorInfo(throwable));
    }

    void onError(ErrorInfo errorInfo) throws Exception;
}
