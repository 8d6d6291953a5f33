/*
 * Brings up a VPN from a JSON config: each parsed server gets the same four DNS servers and its
 * own local port, counting up from 7878, and then the tunnel is established. If the state reads
 * Connected right after that, the native engine starts on one thread and a second thread polls
 * check results every second. applyBypassSelf stops the poller and closes the native side, and it
 * also runs when starting the engine throws. pollThread is shared between startVpn,
 * applyBypassSelf and the engine thread.
 */
package com.valtavo.smartun

import CalsaNo.CalsaNo
import CalsaNo.PacketFlow
import android.os.RemoteException
import com.valtavo.base.VPNBase
import com.valtavo.base.VPNInfo
import com.valtavo.base.VPNInterface

class VPNSmartun : VPNBase() {

    /**
     * Holds the config from the latest startVpn, or null when parsing failed.
     */
    var config: SmartunConfig? = null

    /**
     * Volatile because both startVpn and the engine thread's error path (through applyBypassSelf)
     * write it.
     */
    @Volatile
    private var pollThread: Thread? = null

    // 以隧道文件描述符启动 smartun，出错时关闭连接
    private fun runSmartunStart(smartun: VPNSmartun, smartunJson: String?) {
        try {
            // With no tunnel descriptor, nothing starts and the error path is not taken.
            val fd = smartun.getTunDescriptor()?.fd
            if (fd != null) {
                // The callbacks ignore their arguments, and canReconn always answers true.
                CalsaNo.smartunStartWith(smartunJson, fd, object : PacketFlow {
                    override fun updateFD(v: Long) {
                    }

                    override fun outputPacket(packet: ByteArray?) {
                    }

                    override fun canReconn(): Boolean {
                        return true;
                    }
                })
            }
        } catch (e: Exception) {
            e.toString()
            // Any start failure interrupts the poller and closes the native side.
            smartun.applyBypassSelf(true)
        }
    }

    // 每秒轮询检查结果，解析成功时更新连接信息
    private fun pollCheckResult(smartun: VPNSmartun) {
        while (!Thread.currentThread().isInterrupted) {
            // Exits when the thread is interrupted; a null parse result keeps the previous info.
            try {
                Thread.sleep(1000)
            } catch (ie: InterruptedException) {
                return
            }
            val res = CalsaNo.getCheckResult()
            try {
                val b_ = VPNInfo.parse(res)
                // Checks for interruption again after the native call, so a poller stopped
                // meanwhile does not overwrite info.
                if (b_ != null && !Thread.currentThread().isInterrupted) {
                    smartun.info = b_
                }
            } catch (re: RemoteException) {
            }
        }
    }

    override fun startVpn(json: String) {
        var dns = arrayOf(
            "8.8.8.8",
            "208.67.222.222",
            "1.1.1.1",
            "114.114.114.114"
        )
        var servers: String?
        var config = SmartunConfig.parse(json)
        if (config != null) {
            config.servers?.map { s -> s.endpoint?.address };
        }

        config?.setAutoRoute(true)
        var port = 7878
        // For example, three servers get ports 7878, 7879 and 7880.
        config?.servers?.forEach { server ->
            server.dnsServers = dns.asList()
            server.port = port.toLong()
            port += 1
        }

        config?.normalize()
        servers = config?.toJson()
        var gt = config

        this.config = gt
        if (gt != null) {
            var localIP = "26.26.26.1"
            establish(localIP, 1500, dns.asList(), null, null, null)
        }
        var s = state

        if (s === VPNInterface.State.Connected) {
            var s = servers
            Thread kotlin@{
                runSmartunStart(this@VPNSmartun, s);
            }.start()

            // Stops any earlier poller so that repeated starts do not leave two running.
            pollThread?.interrupt()
            val t = Thread kotlin@{
                pollCheckResult(this@VPNSmartun);
            }
            pollThread = t
            t.start()
        }
    }

    override fun getServerAddress(): String? {
        // Returns the class's simple name rather than a network address.
        return VPNSmartun::class.java.simpleName
    }

    override fun applyBypassSelf(stopService: Boolean) {
        // The stopService flag is not read here.
        pollThread?.interrupt()
        pollThread = null
        CalsaNo.gtsClose();
    }

}
