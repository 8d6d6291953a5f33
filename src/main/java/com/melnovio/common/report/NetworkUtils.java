/*
 * Classifies the device's current network for reporting as a pair of connection kind and network
 * name. getNetworkPair reads the active, wifi and mobile NetworkInfo from a ConnectivityManager.
 * When a mobile network is connected, it asks getNetworkType to turn the active network's subtype
 * into a generation label. A failure at any stage ends in an early return of whatever is known so
 * far rather than an exception.
 */
package com.melnovio.common.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

public class NetworkUtils {

    public static ConnectivityManager getConnectivityManager(@NonNull Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The target's state decides whether a lookup happens, but the generation comes from the
     * active network's subtype. Any state other than CONNECTED or CONNECTING returns the empty
     * string. Example: a CONNECTED target with an active subtype of NETWORK_TYPE_LTE gives "4G".
     */
    public static String getNetworkType(@NonNull NetworkInfo activeNetwork, @NonNull NetworkInfo target) {
        String networkType = "";
        NetworkInfo.State networkTypeState = target.getState();
        if (networkTypeState == NetworkInfo.State.CONNECTED || networkTypeState == NetworkInfo.State.CONNECTING) {
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:         // 1
                case TelephonyManager.NETWORK_TYPE_CDMA:         // 4
                case TelephonyManager.NETWORK_TYPE_EDGE:         // 2
                case TelephonyManager.NETWORK_TYPE_1xRTT:        // 7
                case TelephonyManager.NETWORK_TYPE_IDEN:         // 11
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:        // 12
                case TelephonyManager.NETWORK_TYPE_EVDO_0:        // 5
                case TelephonyManager.NETWORK_TYPE_EVDO_A:        // 6
                case TelephonyManager.NETWORK_TYPE_UMTS:          // 3
                case TelephonyManager.NETWORK_TYPE_HSDPA:         // 8
                case TelephonyManager.NETWORK_TYPE_HSPA:          // 10
                case TelephonyManager.NETWORK_TYPE_HSUPA:         // 9
                case TelephonyManager.NETWORK_TYPE_EHRPD:        // 14
                case TelephonyManager.NETWORK_TYPE_HSPAP:        // 15
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:          // 13
                    networkType = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:          // 20
                    networkType = "5G";
                    break;
                default:
                    // Unlisted subtypes fall back to the target's subtype name, so "WCDMA" in any
                    // letter case still counts as 3G; any other name yields the empty string.
                    String subtypeName = target.getSubtypeName();
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                            || subtypeName.equalsIgnoreCase("WCDMA")
                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                        networkType = "3G";
                    } else {
                        networkType = "";
                    }
                    break;
            }
        }
        return networkType;
    }

    /**
     * Possible results: no active network, or an error reading it, gives ("", ""). Wifi connected
     * without mobile gives ("wifi", "wifi"), and neither connected gives ("", ""). A connected
     * mobile network puts "mobile" first even when wifi is also up, with the generation second,
     * e.g. ("mobile", "4G").
     */
    public static Pair<String, String> getNetworkPair(@NonNull ConnectivityManager manager) {
        String connectionType = "mobile";
        String wifiType = "wifi";
        String networkTypeName = "";
        NetworkInfo activeNetwork;
        try {
            activeNetwork = manager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return new Pair<>("", networkTypeName);
            }
            NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isConnected()) {
                networkTypeName = "wifi";
            } else {
                // Clearing wifiType here makes the no-mobile exit below report an empty connection
                // kind.
                wifiType = "";
            }
        } catch (Throwable th) {
            return new Pair<>("", networkTypeName);
        }

        // Without a connected mobile network the wifi state decides the connection type
        NetworkInfo mobileNetwork;
        try {
            mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork == null || !mobileNetwork.isConnected()) {
                return new Pair<>(wifiType, networkTypeName);
            }
        } catch (Throwable th) {
            return new Pair<>(wifiType, networkTypeName);
        }

        // If classification throws, networkTypeName keeps its earlier value ("wifi" or "") and the
        // pair still reports "mobile" first.
        try {
            networkTypeName = NetworkUtils.getNetworkType(activeNetwork, mobileNetwork);
            // A connected mobile network whose generation is unknown is named "mobile" rather than
            // left empty.
            if (TextUtils.isEmpty(networkTypeName)) {
                networkTypeName = "mobile";
            }
        } catch (Throwable th) {

        }
        return new Pair<>(connectionType, networkTypeName);
    }

    public static Pair<String, String> getNetworkPairFromContext(@NonNull Context context) {
        return getNetworkPair(getConnectivityManager(context));
    }

    /**
     * All three conditions must hold: a non-null info, availability, and a connected or connecting
     * state; null returns false.
     */
    public static boolean isNetworkAvailable(@Nullable NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
    }
}
