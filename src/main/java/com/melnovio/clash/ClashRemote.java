/*
 * Declares the TCP test, query and cancel calls that are forwarded to the remote Clash manager,
 * each taking a name and integer parameters; ClashRemoteImpl implements them.
 */
package com.melnovio.clash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.service.remote.ClashManager;

public interface ClashRemote {

    void setPort(int port);

    @Nullable
    String queryConfig(@NonNull String name, int first, int second, int third, int fourth, boolean flag);

    @Nullable
    String queryStatus(@NonNull String name, int first, int second, int third);

    void startRequest(@NonNull String name, int first, int second, int third, boolean flag, @NonNull ClashManager.Callback callback);
}
