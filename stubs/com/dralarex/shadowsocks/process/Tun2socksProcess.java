// Stand-in for the tun2socks executable wrapper: takes the command line SsOperator builds, listens
// on its --sock-path for the tun descriptor (sent by ShadowsocksVpnService over that unix socket)
// and keeps it while up. Packets are not read from the tun here.
package com.dralarex.shadowsocks.process;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class Tun2socksProcess extends HelperProcess {
    private LocalServerSocket server;
    private volatile FileDescriptor tunFd;

    public static Tun2socksProcess createTun2socks(Context context) {
        return new Tun2socksProcess();
    }

    private static String option(String cmd, String name) {
        String[] parts = cmd.trim().split("\\s+");
        for (int i = 0; i < parts.length - 1; i++) {
            if (parts[i].equals(name)) return parts[i + 1];
        }
        return null;
    }

    public void start(Runnable fdSender, String cmd, SsCallback callback) {
        String sockPath = option(cmd, "--sock-path");
        // Of the command line only --sock-path and --socks-server-addr are read, and only their
        // presence is checked; every other option is ignored, and no traffic is forwarded to the
        // SOCKS address.
        if (sockPath == null || option(cmd, "--socks-server-addr") == null) {
            callback.changeProcess(Constants.ERROR_HEAD + " tun2socks bad command " + cmd);
            return;
        }
        try {
            new File(sockPath).delete();
            LocalSocket socket = new LocalSocket();
            socket.bind(new LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM));
            server = new LocalServerSocket(socket.getFileDescriptor());
        } catch (IOException e) {
            callback.changeProcess(Constants.ERROR_HEAD + " tun2socks " + e.getMessage());
            return;
        }
        markStarted();
        Thread accept = new Thread(this::acceptFds, "tun2socks");
        accept.setDaemon(true);
        accept.start();
        Thread sender = new Thread(fdSender, "tun2socks-fd");
        sender.setDaemon(true);
        sender.start();
    }

    private void acceptFds() {
        while (isAlive()) {
            try (LocalSocket client = server.accept()) {
                client.getInputStream().read();
                FileDescriptor[] fds = client.getAncillaryFileDescriptors();
                if (fds != null && fds.length > 0) {
                    tunFd = fds[0];
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The tun descriptor received last, or null. */
    public FileDescriptor getTunFd() {
        return tunFd;
    }

    @Override
    protected void onDestroy() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }
}
