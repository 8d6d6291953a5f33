/*
 * A Closeable whose close does nothing. create returns the same shared instance for any arguments,
 * so it can be used wherever a Closeable is expected.
 */
package com.google.android.gms.internal.stats;

import androidx.annotation.Nullable;

import java.io.Closeable;

public final class NoOpCloseable implements Closeable {
    private static final NoOpCloseable NO_OP = new NoOpCloseable(false, null);

    private NoOpCloseable(boolean z, @Nullable Listener listener) {
    }

    public static NoOpCloseable create(boolean z, @Nullable Options config) {
        return NO_OP;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
    }
}
