// Stand-in for the ShadowVPN library's settings: the activity its notification opens.
package org.shadowvpn.shadowvpn;

public class ShadowVpnConfig {
    public static Class<?> mainActivityClass;
}
