/*
 * Defines the callbacks for host testing. Tested and checked events carry a request snapshot and a
 * primary flag, and connect and disconnect events carry the resolved address. There are also
 * tagged error and success events, a final result holding the registry and port, and a failure
 * event with a reason and an optional cause.
 */
package com.melnovio.common.api.host;

import androidx.annotation.Nullable;

import com.melnovio.common.api.RequestSnapshot;

import java.net.InetAddress;

public interface HostListener {

    void onHostTested(String host, RequestSnapshot snapshot, boolean isPrimary);

    void onHostChecked(String host, RequestSnapshot snapshot, boolean isPrimary);

    void onConnect(String host, InetAddress address, RequestSnapshot snapshot);

    void onDisconnect(String host, InetAddress address, RequestSnapshot snapshot);

    void onHostError(String tag, RequestSnapshot snapshot);

    void onHostSuccess(String tag, RequestSnapshot snapshot);

    void onResult(HostRegistry registry, int port);

    void onTestFailed(TestReason testReason, @Nullable Throwable cause);
}
