package com.melnovio.common.api;

import android.text.TextUtils;

import com.melnovio.common.api.dns.DohDnsCache;
import com.melnovio.common.api.host.HttpsDnsResolver;

import okhttp3.internal.Util;

/**
 * The address of the API host, for reports: the host itself when it is an IP, else its cached
 * DNS-over-HTTPS answer ("" when there is none).
 */
public final class HostIpProvider {

    private HostIpProvider() {
    }

    public static String getHostIp() {
        String host = BaseUrlManager.getHost();
        if (TextUtils.isEmpty(host) || Util.verifyAsIpAddress(host)) {
            return host == null ? "" : host;
        }
        DohDnsCache.DnsAddress record = HttpsDnsResolver.INSTANCE.findRecord(host);
        if (record == null || record.dnsAddress == null || record.dnsAddress.isEmpty()) {
            return "";
        }
        return record.dnsAddress.get(0).getHostAddress();
    }
}
