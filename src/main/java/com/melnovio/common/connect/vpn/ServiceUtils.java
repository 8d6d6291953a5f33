/*
 * Checks ActivityManager for running processes and services, matching them by name.
 * isServiceRunning compares a class's fully qualified name with the component class name of each
 * running service. isAnyServiceRunning does the same for several classes and returns at the first
 * match.
 */
package com.melnovio.common.connect.vpn;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public class ServiceUtils {

    public static boolean isProcessRunning(Context pContext, String pProcessName) {
        ActivityManager activityManager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (pProcessName.equals(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context pContext, Class<?> pService) {
        Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) pContext
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            // The match uses the fully qualified class name only, so a service with the same class
            // in another package would also match.
            if (pService.getName().equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing no classes makes the inner loop empty, so the result is false.
     */
    public static boolean isAnyServiceRunning(Context pContext, Class<?>... pService) {
        Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) pContext
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo info = iterator.next();
            for (Class<?> service : pService) {
                if (service.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
