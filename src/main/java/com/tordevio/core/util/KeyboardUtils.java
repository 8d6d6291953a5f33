/*
 * Drives the soft keyboard through the InputMethodManager that SystemServices returns for a
 * context. The delayed variants run the toggle on a Timer thread rather than the calling thread.
 * The inset check and the resize mode cast the context to Activity.
 */
package com.tordevio.core.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Convenience methods related to the keyboard (hiding/toggling)
 */
public class KeyboardUtils {
    /**
     * Schedules a one-shot toggle after delay milliseconds. The task cancels its own Timer before
     * toggling, so the timer thread ends after this single run.
     */
    public static void toggleKeyboardAfter(final Context context, long delay) {
        final Timer showDialogTimer = new Timer();
        showDialogTimer.schedule(new TimerTask() {
            public void run() {
                showDialogTimer.cancel();
                SystemServices.getInputMethodManager(context).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, delay);
    }

    /**
     * Hide the Soft Keyboard
     */
    public static void hideKeyboard(Context context, View v) {
        SystemServices.getInputMethodManager(context).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context) {
        SystemServices.getInputMethodManager(context).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Same as toggleKeyboardAfter with a fixed 500 ms delay.
     */
    public static void toggleKeyboardDelayed(final Context context) {
        final Timer showDialogTimer = new Timer();
        showDialogTimer.schedule(new TimerTask() {
            public void run() {
                showDialogTimer.cancel();
                SystemServices.getInputMethodManager(context).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. This returns true only
     * while the window's insets show the keyboard.
     */
    public static boolean isKeyboardVisible(Context context) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(((Activity) context).getWindow().getDecorView());
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * Like isKeyboardVisible, this needs an Activity. With ADJUST_RESIZE the window is resized
     * when the keyboard shows, instead of panned.
     */
    public static void setAdjustResize(Context context) {
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
