/*
 * Re-exports RxJava's shared error consumer and its no-op consumer, so callers need not import the
 * internal Functions class.
 */
package com.melnovio.common.utils;

import io.reactivex.internal.functions.Functions;

import io.reactivex.functions.Consumer;

public class RxConsumers {

    public static final Consumer<Throwable> ERROR_CONSUMER = Functions.ERROR_CONSUMER;

    public static <T> Consumer<T> emptyConsumer() {
        return Functions.emptyConsumer();
    }

}
