package com.melnovio.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calvofen.colorvpn.AppTestRunner;
import com.melnovio.common.R;
import com.melnovio.common.app.entity.IpInfo;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import error.ErrorInfo;
import rxhttp.RxHttp;

/**
 * Without a network a call of the app's HTTP client fails at once (NetworkStateInterceptor), even
 * to a host that would answer, and the user gets the network message.
 */
@RunWith(AppTestRunner.class)
public class OfflineTest {

    @Test
    public void noNetworkGivesTheNetworkMessage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpClientHolder.getInstance(app);
        HttpsServer server = ApiTests.https(exchange -> ApiTests.sendJson(exchange,
                "{\"code\":0,\"status\":\"ok\",\"ip\":\"203.0.113.9\"}"));
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/api/1/ip";
        try {
            // Online, the host answers through the app's client.
            assertEquals("203.0.113.9", RxHttp.get(url).setAssemblyEnabled(false).asResponse(IpInfo.class).blockingFirst().getIp());

            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            try {
                RxHttp.get(url).setAssemblyEnabled(false).asResponse(IpInfo.class).blockingFirst();
                fail("the call must fail without a network");
            } catch (RuntimeException e) {
                assertEquals(app.getString(R.string.tips_net_unavailable), new ErrorInfo(e.getCause()).getErrorMsg());
            }
        } finally {
            server.stop(0);
        }
    }
}
