/*
 * Starts activities from the application context by asking FileIntentUtils to turn a URL string, a
 * Uri, a File or a path into an Intent. When no intent comes back, the call returns quietly and
 * starts nothing. restartApp builds an intent from this app's own package name, clears the
 * existing task, and can end the process afterwards.
 */
package com.tordevio.core.util;

import android.content.Intent;
import android.net.Uri;

import com.tordevio.core.FobApp;

import java.io.File;

public class ActivityLauncher {

    /**
     * Starts nothing when FileIntentUtils.isPackageInstalled reports true for the given string;
     * otherwise the intent built from the same string is started.
     */
    public static void openUrl(String url) {
        if (FileIntentUtils.isPackageInstalled(url)) {
            return;
        }
        FobApp.getAppContext().startActivity(FileIntentUtils.createIntentForString(url));
    }

    public static void openUri(Uri uri) {
        Intent intent = FileIntentUtils.uriToIntent(uri);
        if (intent == null) {
            return;
        }
        FobApp.getAppContext().startActivity(intent);
    }

    public static void openFile(File file) {
        Intent intent = FileIntentUtils.getIntentForFile(file);
        if (intent == null) {
            return;
        }
        FobApp.getAppContext().startActivity(intent);
    }

    public static void openFileByPath(String path) {
        openFile(FileIntentUtils.getFileFromPath(path));
    }

    public static void restartApp() {
        restartApp(false);
    }

    /**
     * With isKillProcess true, the activity start is issued first and only then is the process
     * killed and the VM exited; with false, the current process keeps running beside the new task.
     */
    public static void restartApp(boolean isKillProcess) {
        Intent intent = FileIntentUtils.createIntentForPath(FobApp.getAppContext().getPackageName());
        if (intent == null) {
            return;
        }
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity; paired with CLEAR_TASK it also removes the activities already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        FobApp.getAppContext().startActivity(intent);
        if (!isKillProcess) {
            return;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
