// Stand-in for the Clash library's remote service: binds to an IRemoteService whose ClashManager
// works on the core stand-in running in this process (ClashRuntime).
package com.github.kr328.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.remote.ClashManager;
import com.github.kr328.clash.service.remote.IRemoteService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteService extends Service {
    private static final Set<Integer> canceled = ConcurrentHashMap.newKeySet();

    private final ClashManager manager = new ClashManager() {
        @Override
        public List<String> queryProxyGroupNames(boolean excludeNotSelectable) {
            ClashRuntime rt = ClashRuntime.getCurrent();
            return rt == null ? Collections.<String>emptyList() : rt.groupNames();
        }

        @Override
        public ProxyGroup queryProxyGroup(String name, ProxySort sort) {
            ClashRuntime rt = ClashRuntime.getCurrent();
            return rt == null ? null : rt.group(name);
        }

        @Override
        public void extHealthCheckAll() {
            ClashRuntime rt = ClashRuntime.getCurrent();
            if (rt != null) rt.healthCheck(false);
        }

        @Override
        public void nativeTcpTest(String host, int timeout, int maxCount, int tag, boolean send64Bytes, Callback callback) {
            canceled.remove(tag);
            new Thread(() -> {
                for (int i = 0; i < maxCount && !canceled.contains(tag); i++) {
                    int ms = connect(host, timeout);
                    callback.call(host + (ms < 65535 ? ",ok," + ms : ",fail,0"));
                }
            }, "clash-tcp-test").start();
        }

        @Override
        public void nativeTcpTestCancel(int tag) {
            canceled.add(tag);
        }

        @Override
        public String nativeTcpPing(String host, int pingCount, int timeout, int interval, int groupCount, boolean checkAlive) {
            long sum = 0;
            int ok = 0;
            for (int i = 0; i < pingCount; i++) {
                int ms = connect(host, timeout);
                if (ms < 65535) {
                    sum += ms;
                    ok++;
                }
            }
            return summary(sum, ok, pingCount);
        }

        @Override
        public String nativeBriviLia(String addr, int count, int timeout, int packetLength) {
            long sum = 0;
            int ok = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(timeout);
                InetSocketAddress to = address(addr);
                if (!engine.LocalProxy.isLocal(to.getHostString())) return summary(0, 0, count);
                byte[] buf = new byte[Math.max(1, packetLength)];
                for (int i = 0; i < count; i++) {
                    long start = System.nanoTime();
                    socket.send(new DatagramPacket(buf, buf.length, to));
                    try {
                        socket.receive(new DatagramPacket(new byte[buf.length], buf.length));
                        sum += (System.nanoTime() - start) / 1000000;
                        ok++;
                    } catch (java.net.SocketTimeoutException ignored) {
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return summary(sum, ok, count);
        }
    };

    private static InetSocketAddress address(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }

    private static int connect(String hostPort, int timeout) {
        InetSocketAddress a = address(hostPort);
        return ClashRuntime.connectTime(a.getHostString(), a.getPort(), timeout);
    }

    private static String summary(long sum, int ok, int count) {
        return (ok == 0 ? 0 : sum / ok) + "," + (count == 0 ? 100 : (count - ok) * 100 / count);
    }

    private final IBinder binder = new LocalBinder();

    private class LocalBinder extends Binder implements IRemoteService {
        @Override
        public ClashManager getService() {
            return manager;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
