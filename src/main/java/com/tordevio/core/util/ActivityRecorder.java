package com.tordevio.core.util;

import android.app.Activity;

import com.tordevio.core.log.LogUtils;

/**
 * Writes each activity creation to the log, so the log shows the screens a user went through.
 */
public class ActivityRecorder {

    public static void record(Activity activity) {
        LogUtils.i("ActivityRecorder", "created " + activity.getClass().getName());
    }
}
