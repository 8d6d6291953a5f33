// Stand-in for the Clash library's VPN service: establishes the VPN interface (per-app rules from
// ServiceStore) and runs the core stand-in (ClashRuntime) until stopped or revoked.
package com.github.kr328.clash.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.github.kr328.clash.service.model.AccessControlMode;
import com.github.kr328.clash.service.store.ServiceStore;

import java.io.IOException;

public class TunService extends VpnService {
    private ClashRuntime runtime;
    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClashService.foreground(this);
        if (runtime != null) return START_NOT_STICKY;
        try {
            ParcelFileDescriptor fd = establish(new ServiceStore(this));
            if (fd == null) throw new IllegalStateException("VPN permission not granted");
            // The descriptor is only kept open: nothing reads its packets, whereas the library
            // hands the tun device to the Clash core, so traffic routed into it is not forwarded
            // here.
            tun = fd;
            runtime = ClashRuntime.start(this);
        } catch (Exception e) {
            closeTun();
            ClashRuntime.reportFailure(this, String.valueOf(e.getMessage()));
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private ParcelFileDescriptor establish(ServiceStore store) {
        Builder builder = new Builder()
                .setSession("Clash")
                .setMtu(9000)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("172.19.0.2");
        AccessControlMode mode = store.getAccessControlMode();
        for (String pkg : store.getAccessControlPackages()) {
            try {
                if (mode == AccessControlMode.AcceptSelected) builder.addAllowedApplication(pkg);
                else if (mode == AccessControlMode.DenySelected) builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (mode != AccessControlMode.AcceptSelected) {
            try {
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return builder.establish();
    }

    private void closeTun() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }

    @Override
    public void onRevoke() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (runtime != null) runtime.stop(null);
        runtime = null;
        closeTun();
        super.onDestroy();
    }
}
