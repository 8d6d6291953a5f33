/*
 * Pool of views keyed by string tag. A tag is registered with a factory and a capacity, views are
 * obtained by that tag, and unregister drops the tag.
 */
package com.yandex.div.internal.viewpool;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewPool {
    @NonNull
    <T extends View> T obtain(@NonNull String tag);

    <T extends View> void register(@NonNull String tag, @NonNull ViewFactory<T> factory, int capacity);

    void unregister(@NonNull String tag);
}
