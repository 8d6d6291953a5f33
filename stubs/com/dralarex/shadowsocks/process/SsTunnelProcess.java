// Stand-in for the ss-tunnel executable wrapper (the DNS tunnel): reads the ss-tunnel-vpn.conf
// SsOperator writes and stays up until destroyed; restartIfStarted re-reads it.
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SsTunnelProcess extends HelperProcess {
    private int localPort;
    private SsCallback callback;

    public static SsTunnelProcess createSsTunnel(Context context, SsConfig config) {
        return new SsTunnelProcess();
    }

    public void start(SsConfig config, SsCallback callback) {
        this.callback = callback;
        try {
            File conf = new File(Constants.Path.BASE, "ss-tunnel-vpn.conf");
            localPort = new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8)).getInt("local_port");
            // Only local_port is read from the file; nothing listens on that port here, unlike
            // ss-tunnel, which serves DNS on it.
            markStarted();
        } catch (Exception e) {
            callback.changeProcess(Constants.ERROR_HEAD + " ss-tunnel " + e.getMessage());
        }
    }

    /** The DNS port the tunnel listens on. */
    public int getLocalPort() {
        return localPort;
    }

    public boolean restartIfStarted(SsConfig config) {
        if (!isAlive()) {
            return false;
        }
        destroy();
        start(config, callback);
        return isAlive();
    }

    @Override
    protected void onDestroy() {
    }
}
