/*
 * Base for runnables that must report a non-null name. By default they report that they cannot be
 * cancelled.
 */
package com.tordevio.core.util.excutor.pool;

import androidx.annotation.NonNull;

public abstract class NamedRunnable implements Runnable {

    public NamedRunnable() {
    }

    @NonNull
    public abstract String getName();

    /**
     * 设置是否可以被停止下来
     */
    public boolean isCancelable() {
        return false;
    }
}
