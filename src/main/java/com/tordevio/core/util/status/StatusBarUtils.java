/*
 * Changes an Activity window's status bar. It can set the bar's color from a color resource or a
 * raw color value, or let content draw behind a transparent bar. Each method casts the given
 * Context to Activity, so callers must pass an Activity. The translucent status and navigation
 * flags are cleared first, because setStatusBarColor has no visible effect while they are set.
 */
package com.tordevio.core.util.status;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;

/**
 * 设置状态栏颜色
 */
public class StatusBarUtils {


    /***设置状态栏颜色 资源***/
    public static void setStatusBarColorResources(Context context, @ColorRes int... colorId) {
        Activity activity = (Activity) context;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Only the first resource id is used. With no ids the flags are still cleared but the
        // color stays as it was.
        if (colorId.length > 0) {
            activity.getWindow().setStatusBarColor(context.getResources().getColor(colorId[0]));
        }
    }

    /*****设置状态栏颜色 资源********/
    public static void setStatusBarColorResource(Context context, @ColorRes int... id) {
        Activity activity = (Activity) context;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (id.length > 0) {
            // Behaves the same as setStatusBarColorResources: only the first id is used.
            activity.getWindow().setStatusBarColor(context.getResources().getColor(id[0]));
        }
    }


    //沉浸式状态栏
    public static void makeStatusBarTransparent(Context activity) {
        Window window = ((Activity) activity).getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Lets the layout extend under the status bar, so content starts at the top of the screen.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Without this flag the window does not paint the status bar background itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /****设置状态颜色*****/
    public static void setStatusBarColorValue(final Context activity, final int colorId) {
        Activity ac = (Activity) activity;
        ac.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The value is used directly as a color, so it must already be a resolved color, not a
        // resource id.
        ac.getWindow().setStatusBarColor(colorId);
    }

    public static void applyWindowOptions(Window window, boolean b) {
        // Passes the window and the flag unchanged to WindowStyleHelper.apply.
        WindowStyleHelper.apply(window, b);
    }


}
