// Stand-in for the pdnsd executable wrapper (the local DNS cache in front of ss-tunnel): writes
// the pdnsd.conf the real one is given and stays up until destroyed.
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class PdnsdProcess extends HelperProcess {
    private SsCallback callback;

    public static PdnsdProcess createPdnsd(Context context, SsConfig config) {
        return new PdnsdProcess();
    }

    /** Where pdnsd sends its queries: the ss-tunnel port. */
    public static int getPdnsdPort() {
        return 5451;
    }

    /** Where pdnsd answers (tun2socks' DNS gateway). */
    public static int getPdnsdLocalPort() {
        return 5450;
    }

    public void start(SsConfig config, SsCallback callback) {
        this.callback = callback;
        String conf = String.format(Locale.ENGLISH,
                "global { perm_cache = 2048; cache_dir = \"%s\"; server_ip = 0.0.0.0; server_port = %d; query_method = tcp_only; }\n"
                        + "server { label = \"remote-servers\"; ip = 127.0.0.1; port = %d; timeout = 5; }\n",
                Constants.Path.BASE, getPdnsdLocalPort(), getPdnsdPort());
        try (FileWriter writer = new FileWriter(new File(Constants.Path.BASE, "pdnsd-vpn.conf"))) {
            writer.write(conf);
            markStarted();
        } catch (IOException e) {
            callback.changeProcess(Constants.ERROR_HEAD + " pdnsd " + e.getMessage());
        }
    }

    public void restartIfStarted(SsConfig config) {
        if (isAlive()) {
            destroy();
            start(config, callback);
        }
    }

    @Override
    protected void onDestroy() {
    }
}
