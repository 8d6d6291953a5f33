/*
 * Gets the user's VPN consent before connecting. VpnService.prepare returns an intent when consent
 * is missing, and that intent is launched from an Activity with request code REQUEST_VPN. When
 * consent already exists, the given BoostService's stop2 is called at once. Failures are posted as
 * ErrorEvent with the tag "Preparer".
 */
package com.melnovio.common.connect.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DisplayUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.R;
import com.melnovio.common.report.ReportManager;

import org.greenrobot.eventbus.EventBus;

import app.boost.BoostService;

public class VpnPreparer {

    /**
     * The caller's onActivityResult must match this code, 10, to continue once the user has
     * answered the consent dialog.
     */
    public static final int REQUEST_VPN = 10;

    private static final String TAG = "Preparer";

    private final Context context;

    public VpnPreparer(Context context) {
        this.context = context;
    }

    
    public void prepare(BoostService ss) {
        if (context == null) {
            EventBus.getDefault().post(new VpnEvents.ErrorEvent(TAG, "startService but context is null"));
            return;
        }

        // A null result means this app already holds VPN consent, so nothing has to be shown.
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            // startActivityForResult needs an Activity. A service or application context gets the
            // "error lifecycle" error instead.
            if (context instanceof Activity) {
                try {
                    LogUtils.i(TAG, "start request vpn services ....... ");
                    ((Activity) context).startActivityForResult(intent, REQUEST_VPN);
                    ReportManager.getInstance().getDeviceApi().onVpnPrepare(0,0);
                } catch (Exception e) {
                    LogUtils.e(TAG, "start ShadowsocksVpnService exception = > " + e);
                    ToastUtils.showToast(R.string.novpn);
                    EventBus.getDefault().post(new VpnEvents.ErrorEvent(TAG, DisplayUtils.getStringById(R.string.novpn), e));
                }
            } else {
                LogUtils.e(TAG, "invalid context ....... ");
                EventBus.getDefault().post(new VpnEvents.ErrorEvent(TAG, "error lifecycle"));
            }
        } else {
            // Starts the connection directly. In ShadowVpnConnector, stop2 starts and binds the
            // tunnel service.
            ss.stop2();
        }
    }
}
