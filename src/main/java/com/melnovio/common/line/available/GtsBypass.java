/*
 * Binds this process to a physical Wi-Fi or mobile network so that its sockets use that network
 * instead of the system default. bypassProcessNetwork binds once at once, then registers a
 * NetworkCallback that rebinds whenever a matching network becomes available. clearBindNetwork
 * undoes both steps. The single instance holds the one registered callback, so calls to these two
 * methods share that state.
 */
package com.melnovio.common.line.available;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

public class GtsBypass {
    private static volatile GtsBypass singleton;

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two threads from each creating one.
     */
    public static GtsBypass get() {
        if (singleton == null) {
            synchronized (GtsBypass.class) {
                if (singleton == null) {
                    singleton = new GtsBypass();
                }
            }
        }
        return singleton;
    }

    private GtsBypass() {
    }

    /**
     * On API 23 and up this uses the instance method bindProcessToNetwork; older releases use the
     * static setProcessDefaultNetwork. Both return whether the binding took, which is only logged.
     */
    private void bingNetworkToProcess(ConnectivityManager connectivityManager, Network network) {
        boolean ret;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ret = connectivityManager.bindProcessToNetwork(network);
        } else {
            ret = ConnectivityManager.setProcessDefaultNetwork(network);
        }
        LogUtils.i("bind network success => " + ret);
    }

    /**
     * Only networks reported as TYPE_WIFI or TYPE_MOBILE are bound. When getNetworkInfo returns
     * null, nothing is bound. The info is returned either way so callers can log it.
     */
    private NetworkInfo checkAndBind(ConnectivityManager connectivityManager, Network network) {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            bingNetworkToProcess(connectivityManager, network);
            LogUtils.i("bind to active network!!!");
        }
        return networkInfo;
    }

    public void bypassProcessNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogUtils.w("bypassProcessNetwork but connectivity == null");
            return;
        }
        LogUtils.i("bypassProcessNetwork");
        Network[] networks = connectivity.getAllNetworks();
        // On API 23 and up only the active network is checked. On older releases every network is
        // checked in order, and each matching one rebinds the process. As a result, the last Wi-Fi
        // or mobile network in the array ends up bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivity.getActiveNetwork();
            NetworkInfo networkInfo = checkAndBind(connectivity, activeNetwork);
            LogUtils.i("activeNetwork ===> " + networkInfo);
        } else {
            for (Network network : networks) {
                NetworkInfo networkInfo = checkAndBind(connectivity, network);
                LogUtils.i("network ===> " + networkInfo);
            }
        }

        // The request needs the internet capability and a Wi-Fi or cellular transport. Adding
        // several transport types matches a network that has any one of them.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI); //wifi
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR); //cellular
        // Each call replaces the previous callback. When a matching network comes up, checkAndBind
        // rebinds the process to it, so the newest network wins.
        if (networkCallback != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @SuppressLint("CheckResult")
            @Override
            public void onAvailable(Network network) {
                // Rebinding here keeps the process on a newly arrived Wi-Fi or mobile network
                // without another call to bypassProcessNetwork.
                super.onAvailable(network);
                checkAndBind(connectivity, network);

                NetworkInfo info = connectivity.getNetworkInfo(network);
                LogUtils.i("onAvailable", "this_onAvailable ==> " + info);
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                LogUtils.i("this_onBlockedStatusChanged");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                // Only the internet capability is logged; a capability change does not rebind.
                boolean has = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                LogUtils.i("this_onCapabilitiesChanged : isInternet = " + has);
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                LogUtils.i("this_onLinkPropertiesChanged");
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                LogUtils.i("this_onLosing");
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing a network only logs, and the current process binding is left as it is.
                super.onLost(network);
                LogUtils.i("this_onLost");
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                LogUtils.i("onUnavailable", "this_onUnavailable");
            }
        };
        connectivity.registerNetworkCallback(builder.build(), networkCallback);
    }

    /**
     * Removes the callback and then clears the process binding, restoring default routing.
     */
    public void clearBindNetwork() {
        LogUtils.i("clear bind network");
        ConnectivityManager connectivity = (ConnectivityManager) FobApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            LogUtils.w("clearBindNetwork but connectivity == null");
            return;
        }
        // The callback is unregistered first, so onAvailable cannot bind the process again after
        // the binding has been cleared. Setting the field to null lets a later
        // bypassProcessNetwork start fresh.
        if (networkCallback != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        boolean ret;
        // Passing null to either API removes the binding. The API level is chosen the same way as
        // in bingNetworkToProcess.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ret = connectivity.bindProcessToNetwork(null);
        } else {
            ret = ConnectivityManager.setProcessDefaultNetwork(null);
        }
        LogUtils.i("clear network success => " + ret);
    }
}
