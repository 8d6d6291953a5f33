/*
 * Resolves host names for OkHttp with a time limit: lookup runs InetAddress.getAllByName in a
 * FutureTask on a new thread and waits up to timeoutSeconds for the result. Any failure, including
 * a timeout, an interruption or a resolution error, is rethrown as UnknownHostException with the
 * original exception attached as its cause.
 */
package com.melnovio.common.connect.vpn;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

public class DnsWithTimeout implements Dns {

    private long timeoutSeconds;

    public DnsWithTimeout(long timeout) {
        timeoutSeconds = timeout;
    }

    @Override
    public List<InetAddress> lookup(@NonNull final String hostname) throws UnknownHostException {
        try {
            FutureTask<List<InetAddress>> task = new FutureTask<>(() -> Arrays.asList(InetAddress.getAllByName(hostname)));

            // A new thread is started for every lookup. A timed-out get does not cancel the task,
            // so that thread goes on resolving after the caller has received the exception.
            new Thread(task).start();
            // The wait is measured in whole seconds. A timeout of 0 makes get time out at once
            // unless the task has already finished.
            return task.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);

            throw unknownHostException;
        }
    }

}
