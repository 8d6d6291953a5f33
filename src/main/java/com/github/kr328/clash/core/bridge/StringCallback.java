/*
 * Single-method callback that receives a string and may throw RemoteException, kept by @Keep
 * against removal during code shrinking.
 */
package com.github.kr328.clash.core.bridge;

import android.os.RemoteException;

import androidx.annotation.Keep;

@Keep
public interface StringCallback {
    void call(final String s) throws RemoteException;
}
