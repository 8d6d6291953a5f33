/*
 * Turns one RxHttp request into an RxJava Observable that emits a single parsed response. create
 * runs the request's start hook, wraps the type in a ResponseParser and captures the request
 * parameters. Each subscription reuses one built OkHttp Request, opens a new Call, and either
 * executes it on the subscribing thread or enqueues it with a callback, both through the Firebase
 * performance wrapper. HttpDisposable ties the subscription to the Call, so disposing it cancels
 * the network request, and it carries the parsed value or the error downstream.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.melnovio.common.api.ResponseParser;
import com.melnovio.common.api.base.BaseResponse;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.observers.DeferredScalarDisposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rxhttp.RxHttp;
import rxhttp.wrapper.param.Param;
import rxhttp.wrapper.parse.Parser;
import rxhttp.wrapper.utils.LogUtil;

final class RxHttpObs<T> extends Observable<T> {

    private final OkHttpClient client;
    private final boolean async;
    private final Param<?> rxRequest;
    private final Parser<T> parser;
    /**
     * Only the latest subscription's Call is kept here, because each subscribe overwrites it, and
     * getCall returns that one.
     */
    private Call call;
    /**
     * This field is volatile and buildRequest uses a double-checked lock, so the Request is built
     * at most once even when subscriptions race.
     */
    private volatile Request request;

    public RxHttpObs(OkHttpClient client, @NonNull Param<?> rxRequest, @NonNull Parser<T> parser, boolean async) {
        this.client = client;
        this.rxRequest = rxRequest;
        this.parser = parser;
        this.async = async;
    }

    private Request buildRequest() {
        if (request == null) {
            synchronized (this) {
                if (request == null) {
                    request = rxRequest.buildRequest();
                }
            }
        }
        return request;
    }

    /**
     * The parser is always a ResponseParser for type, and param.doOnStart() runs before
     * param.getParam() is read.
     */
    public static <T extends BaseResponse> RxHttpObs<T> create(OkHttpClient client, RxHttp<?, ?> param, Class<T> type, boolean async) {
        param.doOnStart();
        ResponseParser<T> parser = new ResponseParser<>(type);
        return new RxHttpObs<>(client, param.getParam(), parser, async);
    }

    private static void cancelCall(Call call) {
        if (call != null && !call.isCanceled()) call.cancel();
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        HttpDisposable<T> disposable = new HttpDisposable<>(observer);
        // This starts with no call; the call for this subscription is set once it is created.
        disposable.setCall(null);
        observer.onSubscribe(disposable);
        // If the observer disposed during onSubscribe, nothing is built or sent.
        if (disposable.isDisposed()) return;
        T result;
        try {
            //Build Request
            Request request = buildRequest();
            //Create Call
            Call call = client.newCall(request);
            this.call = call;
            // The Call is attached before it runs, so any dispose from this point cancels the real
            // request.
            disposable.setCall(call);
            if (async) {
                FirebasePerfOkHttpClient.enqueue(call, new ResponseCallback<>(disposable, parser));
                // In async mode the callback delivers the result or the error, so this returns
                // without waiting.
                return;
            }
            //同步请求
            Response response = FirebasePerfOkHttpClient.execute(call);
            // A null parse result becomes a NullPointerException, which the catch below reports as
            // an error, because an Observable cannot emit null.
            result = requireNonNull(parser.onParse(response), "Callable returned null");
        } catch (Throwable t) {
            LogUtil.log(rxRequest.getUrl(), t);
            // Fatal errors are rethrown. Others go to the observer, or to the global RxJava
            // handler once the observer has disposed, so the error is not lost.
            Exceptions.throwIfFatal(t);
            if (!disposable.isDisposed()) observer.onError(t);
            else RxJavaPlugins.onError(t);
            return;
        }
        // Emits the value and then completes, unless the subscription was disposed meanwhile.
        disposable.complete(result);
    }

    private static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * Shorthand for create with async set to false, so subscribing blocks the calling thread until
     * the response is parsed.
     */
    public static <T extends BaseResponse> RxHttpObs<T> createSync(OkHttpClient client, RxHttp<?, ?> param, Class<T> type) {
        return create(client, param, type, false);
    }

    public Call getCall() {
        return call;
    }

    private static class HttpDisposable<T> extends DeferredScalarDisposable<T> {

        private Call call;

        private HttpDisposable(Observer<? super T> downstream) {
            super(downstream);
        }

        public void setCall(Call call) {
            this.call = call;
        }

        @Override
        public void dispose() {
            // Cancels any running Call before marking the subscription disposed; before a Call
            // exists, this only disposes.
            cancelCall(call);
            super.dispose();
        }
    }

    private static class ResponseCallback<T> implements Callback {

        private final HttpDisposable<T> disposable;
        private final Parser<T> parser;

        private ResponseCallback(HttpDisposable<T> disposable, Parser<T> parser) {
            this.disposable = disposable;
            this.parser = parser;
        }

        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException throwable) {
            // A network failure of the enqueued call reaches downstream as onError.
            disposable.error(throwable);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            T result;
            try {
                result = parser.onParse(response);
            } catch (IOException | RuntimeException e) {
                disposable.error(e);
                return;
            }
            // This mirrors the synchronous path, where a null result is reported as an error and
            // never emitted.
            if (result == null) {
                disposable.error(new NullPointerException("Callable returned null"));
            } else {
                disposable.complete(result);
            }
        }
    }
}
