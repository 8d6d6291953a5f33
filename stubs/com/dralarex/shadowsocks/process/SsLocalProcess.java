// Stand-in for the ss-local executable wrapper: reads the ss-local-vpn.conf SsOperator writes,
// opens its SOCKS port (engine.LocalProxy) and, when traffic logging is on, reports the byte
// totals each second as ss-local does: a 16-byte little-endian tx/rx record on <base>/stat_path.
package com.dralarex.shadowsocks.process;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import engine.LocalProxy;

public class SsLocalProcess extends HelperProcess {
    private LocalProxy proxy;
    private Thread statThread;

    public static SsLocalProcess createSsLocal(Context context, SsConfig config) {
        return new SsLocalProcess();
    }

    public void start(SsConfig config, SsCallback callback) {
        try {
            File conf = new File(Constants.Path.BASE, "ss-local-vpn.conf");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
            // Only an empty or missing server or password is rejected; of the other fields only
            // local_port is read, whereas ss-local also uses the server port, method and the rest.
            if (json.optString("server").isEmpty() || json.optString("password").isEmpty()) {
                throw new IOException("bad config " + conf);
            }
            proxy = new LocalProxy(json.getInt("local_port"));
        } catch (Exception e) {
            callback.changeProcess(Constants.ERROR_HEAD + " ss-local " + e.getMessage());
            return;
        }
        markStarted();
        if (config.isEnableLog()) {
            // Byte totals are reported only when logging is on, and the reporting thread stops
            // once the process is no longer alive or is interrupted by destroy.
            statThread = new Thread(this::reportStats, "ss-local-stat");
            statThread.setDaemon(true);
            statThread.start();
        }
    }

    private void reportStats() {
        String path = new File(Constants.Path.BASE, "stat_path").getAbsolutePath();
        while (isAlive()) {
            try {
                Thread.sleep(1000);
                ByteBuffer record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                record.putLong(proxy.getTx()).putLong(proxy.getRx());
                LocalSocket socket = new LocalSocket();
                try {
                    socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                    OutputStream out = socket.getOutputStream();
                    out.write(record.array());
                    out.flush();
                    socket.getInputStream().read();
                } finally {
                    socket.close();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException ignored) {
                // nobody listening yet
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (proxy != null) proxy.close();
        if (statThread != null) statThread.interrupt();
    }
}
