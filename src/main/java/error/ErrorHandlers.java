/*
 * Static adapters that pass an error to an ErrorSubscriber, either cast to Throwable or wrapped in
 * ErrorInfo.
 */
package error;

public final class ErrorHandlers {

    public static void acceptError(ErrorSubscriber subscriber, Object t) throws Exception {
        subscriber.onError((Throwable) t);
    }

    public static void handleError(ErrorSubscriber subscriber, Throwable throwable) throws Exception {
        subscriber.onErrorInfo(new ErrorInfo(throwable));
    }
}
