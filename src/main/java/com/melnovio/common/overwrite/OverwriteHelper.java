package com.melnovio.common.overwrite;

import com.melnovio.common.app.AppSettings;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Overwrites the app's cached DNS answer for the API host (AppSettings' DNS result) at start,
 * around each connect and after the IP info changed; and switches request chains to the io
 * scheduler with results on the main thread.
 */
public class OverwriteHelper {

    public static void init() {
        AppSettings.getInstance().refreshDnsAsync();
    }

    public static void apply() {
        init();
    }

    /** As an Action at the end of a connect chain. */
    public static void handle() {
        init();
    }

    public static <T> ProgressTransformer<T> getTransformer() {
        return new ProgressTransformer<>();
    }

    /** Usable with both Observable.compose and Single.compose. */
    public static class ProgressTransformer<T> implements ObservableTransformer<T, T>, SingleTransformer<T, T> {
        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }
}
