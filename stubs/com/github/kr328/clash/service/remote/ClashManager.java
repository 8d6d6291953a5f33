// Stand-in for the Clash service's manager interface: the calls the app makes on the running core
// (group queries, health check, line probes).
package com.github.kr328.clash.service.remote;

import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;

import java.util.List;

public interface ClashManager {
    interface Callback {
        void call(String value);
    }

    List<String> queryProxyGroupNames(boolean excludeNotSelectable);

    ProxyGroup queryProxyGroup(String name, ProxySort sort);

    /** Re-tests every proxy of every group. */
    void extHealthCheckAll();

    /** TCP probe of host ("address:port"): one "host,ok,ms" or "host,fail,0" line per try to callback. */
    void nativeTcpTest(String host, int timeout, int maxCount, int tag, boolean send64Bytes, Callback callback);

    void nativeTcpTestCancel(int tag);

    /** TCP connect times to host: "avg_ms,loss_percent". */
    String nativeTcpPing(String host, int pingCount, int timeout, int interval, int groupCount, boolean checkAlive);

    /** UDP echo round trips to addr: "avg_ms,loss_percent". */
    String nativeBriviLia(String addr, int count, int timeout, int packetLength);
}
