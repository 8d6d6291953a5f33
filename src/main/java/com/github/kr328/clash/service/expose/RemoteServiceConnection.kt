/*
 * Binds to RemoteService, turns the returned binder into the IRemoteService held in remote, and
 * clears it when the service disconnects. Subclasses hook in through onPrepareIntent before each
 * bind, onRemoteConnected after each connection and onRemoteCrashed after each disconnect. Because
 * bind always unbinds first, it can be called repeatedly.
 */
package com.github.kr328.clash.service.expose

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.github.kr328.clash.service.RemoteService
import com.github.kr328.clash.service.remote.IRemoteService
import com.github.kr328.clash.service.remote.asRemoteService
import log.Log
import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanBePrivate")
open class RemoteServiceConnection : ServiceConnection {
    protected var remote: IRemoteService? = null
    protected val TOGGLE_CRASHED_INTERVAL = TimeUnit.SECONDS.toMillis(10)
    /**
     * Time of the last disconnect in milliseconds. Starting at -1 puts the first disconnect far
     * past ten seconds, so only a second disconnect within 10000 ms takes the error branch; for
     * example, disconnects at 0 and 5000 log the error.
     */
    protected var lastCrashed = -1L

    protected open fun buildIntent(context: Context): Intent = RemoteService::class.newIntentFor(context)

    fun unbind(context: Context) {
        try {
            context.unbindService(this)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun bind(context: Context): Boolean {
        // Drops any earlier binding first. When there is none, unbind catches the exception from
        // unbindService.
        unbind(context)

        return try {
            val intent = buildIntent(context)
            onPrepareIntent(intent)

            context.bindService(intent, this, Context.BIND_AUTO_CREATE)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        remote = null

        // disconnected again shortly after the previous crash
        if (System.currentTimeMillis() - lastCrashed < TOGGLE_CRASHED_INTERVAL) {
            Log.e("RemoteManager crashed")
        }

        lastCrashed = System.currentTimeMillis()

        Log.w("RemoteManager crashed")

        onRemoteCrashed()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        remote = service.asRemoteService(IRemoteService::class)

        onRemoteConnected(remote)
    }

    protected open fun onPrepareIntent(intent: Intent) {

    }

    protected open fun onRemoteConnected(remote: IRemoteService?) {

    }

    protected open fun onRemoteCrashed() {

    }
}
