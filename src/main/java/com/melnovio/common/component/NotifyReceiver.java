/*
 * Handles taps on the notification buttons, which arrive as broadcasts with action "connect" or
 * "disconnect". It first decides which activity to bring up, then dispatches the action.
 */
package com.melnovio.common.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordevio.core.util.StringUtils;
import com.google.android.gms.ads.AdActivity;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.firebase.FirebaseTracker;

import org.greenrobot.eventbus.EventBus;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When a reward ad can show for a user who is not an old user, only AdActivity is opened
        // and the action is dropped. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from
        // a non-activity context.
        if (AdManager.getInstance().isRewardAdCanShow()&&!AppSettings.getInstance().isOldUser() && BaseApp.getAppContext2()!=null) {
            Intent intent1 = new Intent(BaseApp.getAppContext2(), AdActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            BaseApp.getAppContext2().startActivity(intent1);
        } else {
            // Old users get no activity launch, but their action is still handled below.
            if(!AppSettings.getInstance().isOldUser() && BaseApp.getAppContext2() != null) {
                Intent intent1 = new Intent(BaseApp.getAppContext2(), BaseApp.mainActivityClass);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApp.getAppContext2().startActivity(intent1);
            }

            // Actions are only handled when no ad was shown
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtils.isEmpty(action)) {
                    return;
                }
                switch (action) {
                    // Disconnect is logged, posted as the string "disconnect" on the default
                    // EventBus and passed to ConnectManager with false. Connect is logged and
                    // posted only, "notify_start" is only logged, and any other action is ignored.
                    case "disconnect":
                        FirebaseTracker.getInstance().logEvent("notify_disconnect");
                        EventBus.getDefault().post("disconnect");
                        ConnectManager.getInstance().notifyService(false);
                        break;
                    case "connect":
                        FirebaseTracker.getInstance().logEvent("notify_connect");
                        EventBus.getDefault().post("connect");
                        break;
                    case "notify_start":
                        FirebaseTracker.getInstance().logEvent("notify_start_app");
                        break;
                }
            }
        }
    }
}
