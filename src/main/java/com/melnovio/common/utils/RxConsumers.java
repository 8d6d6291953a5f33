package com.melnovio.common.utils;

import io.reactivex.internal.functions.Functions;

import reactive.ReactiveSource;

public class RxConsumers {

    public static final ReactiveSource<Throwable> ERROR_CONSUMER = Functions.try__2;

    public static <T> ReactiveSource<T> emptyConsumer() {
        return Functions.goto__2();
    }

}
