package com.melnovio.common.connect.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system side of VpnService.Builder, which Robolectric lacks (its address parsing is Android
 * only and establish needs the VPN system service): records the interface asked for and hands out
 * one end of a pipe as the tun device, or null when the user has not consented
 * (VpnService.prepare still asks), as establish does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The last interface established: addresses, routes, DNS servers, disallowed apps. */
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static volatile int established;

    @RealObject
    private VpnService.Builder builder;

    @Resetter
    public static synchronized void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        established = 0;
    }
    private final List<String> myAddresses = new ArrayList<>();
    private final List<String> myRoutes = new ArrayList<>();
    private final List<String> myDns = new ArrayList<>();

    /** The system checks the app is installed (through the package service Robolectric lacks). */
    private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        verifyApp(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        verifyApp(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        myAddresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        myRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        myDns.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        if (myAddresses.isEmpty()) {
            throw new IllegalArgumentException("At least one address must be specified");
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            synchronized (ShadowVpnServiceBuilder.class) {
                addresses.clear();
                addresses.addAll(myAddresses);
                routes.clear();
                routes.addAll(myRoutes);
                dnsServers.clear();
                dnsServers.addAll(myDns);
                established++;
            }
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
