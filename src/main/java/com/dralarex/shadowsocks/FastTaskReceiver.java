package com.dralarex.shadowsocks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the VPN service's process: a broadcast to it brings that process up ahead of a
 * connect, so the tools are loaded when the service starts.
 */
public class FastTaskReceiver extends BroadcastReceiver {
    public static void startToolsProcess(Context context) {
        context.sendBroadcast(new Intent(context, FastTaskReceiver.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FobSs.init(context, FobSs.sMainCls, FobSs.sBootCls);
    }
}
