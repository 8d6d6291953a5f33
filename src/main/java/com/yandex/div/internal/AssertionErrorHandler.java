/*
 * Callback contract that receives an AssertionError so an implementation can handle it.
 */
package com.yandex.div.internal;

import androidx.annotation.NonNull;

public interface AssertionErrorHandler {
    void handleError(@NonNull AssertionError assertionError);
}
