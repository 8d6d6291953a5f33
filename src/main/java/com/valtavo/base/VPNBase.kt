/*
 * Implements an abstract VpnService base that builds the tun interface, tracks a connection state,
 * and reports that state through an ongoing notification and a registered callback. Clients that
 * bind with the Action.Server action get a binder whose action method dispatches start, stop,
 * state query, callback registration and activity setup. Subclasses supply startVpn, stopVpn and
 * currentInfo. The establish method turns addresses, DNS servers, routes and app lists into a tun
 * descriptor. Every assignment to state refreshes the notification and fires a Status event. Stop,
 * revoke and stopService all end in terminate, which closes the tunnel and exits the process.
 */
package com.valtavo.base

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.IOException
import kotlin.system.exitProcess

abstract class VPNBase : VpnService() {

    enum class Mode (var code: String) {
        Auto("auto"),
        Global("global"),
        Apps("apps");

        companion object {
            /**
             * Lowercases the input before matching, so "GLOBAL" finds Global; a null or unmatched
             * name yields null.
             */
            fun findByCode(name: String?): Mode? {
                return values().filter { it.code == name?.lowercase() }.firstOrNull()
            }
        }
    }

    /**
     * The Server code is the intent action for which onBind hands out the custom binder.
     */
    enum class Action (var code: String) {
        Server("vpn.action.server"),
        Close("vpn.action.close")
    }



    companion object {
        /**
         * Activity class launched from the notification; the Init transaction sets it, and it
         * lives in the companion, so all instances share it.
         */
        var mainActivity: Class<*>? = null
    }


    /**
     * Holds only the most recently registered callback; state and checkInfo events go to it alone,
     * not to every entry in callbacks.
     */
    var callBack: VPNCallBackInterface? = null

    open val appContext: Context
        get() = baseContext

    var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * While false, updateNotification returns at once and state changes post nothing.
     */
    var canShowNotification = false
    var mode: Mode = Mode.Global

    abstract fun startVpn(address: String)

    abstract fun stopVpn(stopService: Boolean)

    abstract fun currentInfo(): String?

    var callbacks = RemoteCallbackList<VPNCallBackInterface>()

    fun getCurrentState(): VPNInterface.State {
        return this.state
    }

    // Closes the tunnel and ends the whole process.
    private fun terminate() {

        // Setting Stopping first triggers the notification update and the Status event before the
        // tunnel is closed.
        state = VPNInterface.State.Stopping
        tunDescriptor?.let {
            try {
                it.close()
                // The field is reset only when close returns without an IOException.
                tunDescriptor = null
            } catch (_: IOException) {
            }
        }

        NotificationManagerCompat.from(this).cancel(notiID)
        stopSelf()
        // Kills the whole process, so nothing placed after a terminate call runs.
        exitProcess(0)
    }

    protected var handler = Handler(Looper.getMainLooper())

    /**
     * Every assignment, even of the same value, rebuilds the notification and emits Status to
     * callBack.
     */
    var state: VPNInterface.State = VPNInterface.State.Stopped
        set(value) {
            field = value
            updateNotification(field)
            callBack?.onEvent(VPNCallBackInterface.Event.Status, field)
        }

    var checkInfo: CheckInfo = CheckInfo()
        set(value) {
            // A VPNInfo event fires only when the new value's vpnInfo is non-null.
            field = value
            value.vpnInfo?.let { callBack?.onEvent(VPNCallBackInterface.Event.VPNInfo, it) }
        }


    fun establish(localHost: String, mtu: Int, dnsArr: List<String>,
                  routeArr: Map<String, Int>?, bypassAppArr: List<String>?, appArr: List<String>?) {

        VpnService.prepare(this)
        val processName = this.getCurrentProcessName(appContext)
        val builder = Builder()
        // The binder's descriptor becomes the session name, and the local address always gets a
        // /24 prefix.
        builder.setSession(binder.descriptor).addAddress(localHost, 24).setMtu(mtu)


        for (dns in dnsArr) builder.addDnsServer(dns)


        var routes: MutableMap<String, Int>
        // Copying the map keeps the default entries added below out of the caller's map.
        routes = if (null == routeArr) {
            mutableMapOf()
        } else {
            routeArr.toMutableMap()
        }

        // Without explicit routes, the private ranges for the current mode are used.
        if (null == routeArr) {
            when (mode) {
                Mode.Global -> {
                    resources.getStringArray(R.array.bypass_private_route).forEach {
                        val cidr = it.split("/")
                        if (cidr.size > 1) {
                            routes[cidr[0]] = cidr[1].toInt()
                        }
                    }
                }
                Mode.Apps, Mode.Auto -> {
                    resources.getStringArray(R.array.bypass_private_route).forEach {
                        val cidr = it.split("/")
                        if (cidr.size > 1) {
                            routes[cidr[0]] = cidr[1].toInt()
                        }
                    }
                }
            }
        }


        // Routes come from a map, so each address is added once with its last stored prefix.
        for ((address,prefixLength) in routes) builder.addRoute(address, prefixLength)

        // The own package is excluded only when the process name could be resolved,
        // isBypassSelf is set and no allowed app list is given.
        if (null != processName) if (this.isBypassSelf && null == appArr) builder.addDisallowedApplication(packageName)


        // A failure for one bypass package is swallowed, so the remaining packages are still
        // excluded.
        bypassAppArr?.let { for (packageName in it) try { builder.addDisallowedApplication(packageName) } catch (e: Exception) { } }

        // A non-null appArr limits the tunnel to the listed apps and lets apps bypass it.
        appArr?.let {
            builder.allowBypass()
            for (packageName in it ) builder.addAllowedApplication(packageName)
        }

        try {
            // A null result or any exception leaves tunDescriptor null, which sets the state to
            // Error below.
            tunDescriptor = builder.establish()
        }catch (e: Exception) {
            e.toString()
            tunDescriptor = null
        }

        if (null != tunDescriptor) {
            state = VPNInterface.State.Connected
        } else {
            state = VPNInterface.State.Error
        }
    }

    var isBypassSelf = true

    var notiTitle = "vpn"
    var notiID = 10001

    /**
     * Synchronized so that concurrent state changes build and post one notification at a time.
     */
    @Synchronized
    fun updateNotification(state: VPNInterface.State) {

        if (!canShowNotification) return

        val cls = mainActivity
        val activityLaunch = Intent(appContext, cls)
        activityLaunch.putExtra("notice", 1)
        activityLaunch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val pi: PendingIntent? = PendingIntent.getActivity(
            this,
            0,
            activityLaunch, 0
        )




        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val managerCompat = NotificationManagerCompat.from(this)
        val id = "1"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(id, "Channel1", 3))
        }
        val builder = NotificationCompat.Builder(this, id)
        builder.setContentTitle(this.notiTitle)
        builder.setOnlyAlertOnce(true)
        builder.setOngoing(true)
        if (pi != null) builder.setContentIntent(pi)
        builder.setSmallIcon(R.drawable.ic_stat)


        // Stopped cancels the notification and returns without posting. Stopping reuses the
        // connecting text. Any other state posts with only the title.
        when (state)  {
            VPNInterface.State.Connected -> {
                builder.setContentText(getString(R.string.state_connected))
            }
            VPNInterface.State.Stopped -> {
                builder.setContentText(getString(R.string.state_disconnected))
                managerCompat.cancel(notiID)
                return
            }
            VPNInterface.State.Init -> {
                builder.setContentText(getString(R.string.state_noprocess))
            }
            VPNInterface.State.Connecting -> {
                builder.setContentText(getString(R.string.state_connecting))
            }
            VPNInterface.State.Stopping -> {
                builder.setContentText(getString(R.string.state_connecting))
            }
            else -> {
            }
        }

        val notification =  builder.build()
        // Posting under the same notiID replaces the earlier notification instead of adding a new
        // one.
        notiID.let { managerCompat.notify(it, notification) }
    }

    /**
     * Matches this pid against the running processes. It returns null when the list is null or has
     * no match, and establish then skips excluding its own package.
     */
    fun getCurrentProcessName(cxt: Context): String? {
        val pid = android.os.Process.myPid()
        val mActivityManager = cxt
            .getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val processes = mActivityManager.runningAppProcesses ?: return null
        for (appProcess in processes) {
            if (appProcess.pid == pid) {
                return appProcess.processName
            }
        }
        return null
    }

    var binder: VPNServiceBinder = object : VPNServiceBinder() {

        // Start casts value to String and RegisterCallback casts it to VPNCallBackInterface, so a
        // wrong type throws. Init stores null for anything that is not a Class. Only GetState
        // returns a value.
        override fun action(code: VPNServiceInterface.TransactionCode, value: Any?): Any? {
            when (code) {
                VPNServiceInterface.TransactionCode.Start -> {
                    startVpn(value as String)
                }
                VPNServiceInterface.TransactionCode.GetState -> {
                    return getCurrentState()
                }
                VPNServiceInterface.TransactionCode.Stop -> {
                    terminate()
                }
                VPNServiceInterface.TransactionCode.RegisterCallback -> {
                    // A new registration replaces callBack, so older entries stay in callbacks but
                    // stop receiving events.
                    callBack = value as VPNCallBackInterface
                    callbacks.register(callBack);
                }
                VPNServiceInterface.TransactionCode.UnregisterCallback -> {
                    // Only the current callBack is unregistered, and it is cleared only if the
                    // list actually held it.
                    callBack?.let {
                        if (callbacks.unregister(it)) {
                            callBack = null
                        }
                    }
                }
                VPNServiceInterface.TransactionCode.Init -> {
                    mainActivity = value as? Class<*>
                }
                else -> {
                }
            }
            return null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command resets the state to Init, which also posts the notification.
        this.state = VPNInterface.State.Init
        return super.onStartCommand(intent, flags, startId)

    }

    override fun startService(service: Intent?): ComponentName? {
        this.state = VPNInterface.State.Connecting
        return super.startService(service)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The platform VPN action goes to VpnService. The Server action gets the custom binder.
        // Any other action gets null.
        return when (intent?.action) {
            SERVICE_INTERFACE -> super.onBind(intent)
            Action.Server.code -> binder
            else -> null
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onRevoke() {
        super.onRevoke()
        // When the system revokes the VPN, the service tears down and exits through terminate.
        this.terminate()
    }

    override fun stopService(name: Intent?): Boolean {
        this.terminate()

        // Not reached, because terminate exits the process first.
        return super.stopService(name)
    }
}
