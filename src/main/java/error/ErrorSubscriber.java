/*
 * RxJava Consumer that receives errors either raw through onError or prepared as ErrorInfo through
 * onErrorInfo.
 */
package error;

import io.reactivex.functions.Consumer;

public interface ErrorSubscriber extends Consumer {
    @Override
    void accept(Object t) throws Exception;

    void onErrorInfo(ErrorInfo errorInfo) throws Exception;

    void onError(Throwable t) throws Exception;
}
