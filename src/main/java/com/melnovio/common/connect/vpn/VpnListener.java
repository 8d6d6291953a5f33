/*
 * Empty onStart and onStop hooks to override, plus an untyped ResultCallback.
 */
package com.melnovio.common.connect.vpn;

public class VpnListener {

    public void onStart() {

    }

    public void onStop() {

    }

    public interface ResultCallback {

        void onResult(Object result);

    }

}
