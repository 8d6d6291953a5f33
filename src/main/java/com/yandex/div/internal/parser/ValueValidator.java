/*
 * Single-method predicate that tells whether a value of type T is acceptable.
 */
package com.yandex.div.internal.parser;

public interface ValueValidator<T> {
    boolean isValid(T value);
}
