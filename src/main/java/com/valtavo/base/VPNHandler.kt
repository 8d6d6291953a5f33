/*
 * Binds an activity to a VPN service and drives it through a binder wrapper. bindServer binds; on
 * connection the handler reads the service state, registers the callback, sends Init with the
 * activity's class when the state is Init or Stopped, then reports the state. start asks the
 * activity for permission, starts the service and dispatches the JSON through the binder, so it
 * needs an earlier bindServer to have set cls and server. stop stops the service, sends Stop and
 * rebinds to the same class.
 */
package com.valtavo.base

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VPNHandler(mainActivity: VPNActivity) {
    companion object {
        private var sInstance: VPNHandler? = null
        val instance: VPNHandler?
            get() = sInstance
        // Keeps the first handler; later handlers only hand over their activity
        fun setInstance(handler: VPNHandler?) {
            if (sInstance == null)
                sInstance = handler
            else
                sInstance?.mainActivity = handler!!.mainActivity
        }
    }
    var mainActivity: VPNActivity = mainActivity
    var cls: Class<*>? = null
    var callBack: VPNCallBackInterface? = null
    /**
     * Null until onServiceConnected runs and again after unbinding or disconnection; the safe
     * calls then silently skip any dispatch.
     */
    private var server: VPNInterface? = null
    /**
     * Set when bindService is called, not when the connection arrives, so unbindServer also
     * releases a binding still pending.
     */
    private var bound = false
    var config: String = ""
    private val connection: ServiceConnection =  object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            server = binder?.let { VPNInterface(it) }
            val vpncbi: VPNCallBackInterface? = callBack
            val c1: Class<*>? = mainActivity!!::class.java
            try {
                // State is read first so Init goes only to a fresh or stopped service; any other
                // state skips it.
                var state = server?.request(VPNServiceInterface.TransactionCode.GetState) as VPNInterface.State?
                if (vpncbi != null) {
                    server?.dispatch(VPNServiceInterface.TransactionCode.RegisterCallback, vpncbi)
                }
                when (state) {
                    VPNInterface.State.Init, VPNInterface.State.Stopped -> if (c1 != null) server?.dispatch(VPNServiceInterface.TransactionCode.Init, c1)
                }
                state?.let {
                    callBack?.onEvent(VPNCallBackInterface.Event.Status, it)
                }
            }
            catch (e: RemoteException) {
                e.toString()
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            server = null
        }
    }
    fun unbindServer() {
        // This does nothing unless bindServer has bound the connection.
        if (bound) {
            val context = mainActivity.applicationContext
            context?.unbindService(connection)
            bound = false
        }
        server = null
    }
    fun bindServer(cls: Class<*>) {
        // Drops an earlier binding so repeated calls, such as the rebind in stop, keep one
        // connection.
        unbindServer()
        this.cls = cls
        val context = mainActivity.applicationContext
        val intent = Intent(context, this.cls)
        intent.action = VPNBase.Action.Server.action
        context?.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        bound = true
    }

    fun start(json: String) {
        mainActivity.requestPermission{
            val cls = cls
            // Nothing happens if permission is refused or no class has been bound.
            if (it && cls != null) {
                try {
                    val context = mainActivity.applicationContext
                    val intent = Intent(context, cls)
                    context?.startService(intent)
                    // If the binder has not connected yet, the service is started but Start with
                    // the JSON is not sent.
                    server?.dispatch(VPNServiceInterface.TransactionCode.Start, json)
                }
                catch (e: RemoteException) {
                    e.toString()
                }
            }
        }
    }
    fun stop() {
        val context = mainActivity.applicationContext
        try {
            context.stopService(Intent(context, cls))
        } catch (e: RemoteException) {
            e.toString()
        }
        server?.send(VPNServiceInterface.TransactionCode.Stop)
        // Rebind after a short delay so the stopped service can be picked up again
        GlobalScope.launch {
            Thread.sleep(500L)
            cls?.let { bindServer(it) }
        }.start()
    }
}
