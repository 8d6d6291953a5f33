/*
 * Callback that receives a log message as priority, tag and text.
 */
package com.yandex.div.internal;

import androidx.annotation.NonNull;

public interface LogListener {
    void onNewMessage(int priority, @NonNull String tag, @NonNull String message);
}
