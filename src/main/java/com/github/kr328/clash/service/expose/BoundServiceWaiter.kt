/*
 * Lets a caller block until the remote ClashService3 connects, using a one-shot latch. The
 * connection callback releases the latch, and a newly prepared intent or a remote crash replaces a
 * released latch with a closed one.
 */
package com.github.kr328.clash.service.expose

import android.content.Intent
import com.github.kr328.clash.service.remote.ClashService3
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class BoundServiceWaiter: RemoteServiceConnection() {
    private var connectedLatch: CountDownLatch = CountDownLatch(1)

    /**
     * Only a released latch is replaced, so callers already waiting on a closed latch keep waiting
     * on it.
     */
    private fun resetLatch() {
        if (connectedLatch.count <= 0) {
            connectedLatch = CountDownLatch(1)
        }
    }

    override fun onRemoteCrashed() {
        super.onRemoteCrashed()

        resetLatch()
    }

    @Throws(InterruptedException::class)
    fun awaitService(timeout: Long): ClashService3 {
        if (remote != null) {
            // An existing connection returns at once without touching the latch.
            return remote!!
        }

        // The wait ends at the timeout even with no connection, and then TimeoutException
        // is thrown.
        connectedLatch.await(timeout, TimeUnit.MILLISECONDS)

        return remote ?: throw TimeoutException("service not connected within $timeout ms")
    }

    override fun onPrepareIntent(intent: Intent) {
        super.onPrepareIntent(intent)

        resetLatch()
    }

    override fun onRemoteConnected(service: ClashService3?) {
        super.onRemoteConnected(service)

        // The latch opens even if service is null, and awaitService then throws TimeoutException
        // if remote is still null.
        connectedLatch.countDown()
    }
}
