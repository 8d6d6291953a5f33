/*
 * Shows toasts through CompatToast. The showToast overloads resolve resource ids, apply
 * String.format, and default to the app context and LENGTH_SHORT as needed; every one of them ends
 * in showToast(Context, CharSequence, int), which passes the text through TextSanitizer.sanitize
 * first. The position, centre and timed variants build their toasts directly and skip that step.
 * The timed variants keep a toast up longer than LENGTH_LONG by showing it again on one Timer
 * until a second Timer cancels everything.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.tordevio.core.FobApp;

import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.CompatToast;

/**
 * 一般用于显示toast信息工具类
 */

public class ToastUtils {

    private ToastUtils() {
        //no instance
    }

    public static void showToast(CharSequence text) {
        showToast(FobApp.getAppContext(), text,
                Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence text) {
        showToast(context, text,
                Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        showToast(FobApp.getAppContext(), resId,
                Toast.LENGTH_SHORT);
    }

    /**
     * Java picks this fixed-arity overload before the varargs (Context, int, Object...) one, so
     * showToast(ctx, id, 5) treats 5 as a duration, not a format argument.
     */
    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getResources().getText(resId), duration);
    }

    public static void showToast(Context context, CharSequence text,
                                 int duration) {
        // A null text throws NullPointerException here.
        final String string1 = TextSanitizer.sanitize(text.toString());
        // The toast is bound to the application context rather than the caller's context.
        Toast toast = CompatToast.createToast(context.getApplicationContext(), string1, duration);
        toast.show();
    }

    public static void showToast(Context context, String format,
                                 int duration, Object... args) {
        showToast(context, String.format(format, args), duration);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getResources().getText(resId),
                Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration,
                                 Object... args) {
        showToast(context,
                String.format(context.getResources().getString(resId), args),
                duration);
    }

    public static void showToast(Context context, String format,
                                 Object... args) {
        showToast(context, String.format(format, args), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, Object... args) {
        showToast(context,
                String.format(context.getResources().getString(resId), args),
                Toast.LENGTH_SHORT);

    }

    /**
     * @param context  上下文对象
     * @param stringId 字符串id
     * @param duration 持续时间
     */
    public static void showToastForDuration(Context context, int stringId, int duration) {
        // The toast itself is always LENGTH_LONG; duration is the total time in milliseconds
        // handed to the stop timer.
        Toast toast = CompatToast.createToast(context, context.getString(stringId), Toast.LENGTH_LONG);
        showRepeatingToast(toast, duration);
    }

    /**
     * @param context  上下文对象
     * @param text     string类型的字符串
     * @param duration 持续时间
     */
    public static void showToastForMillis(Context context, String text, int duration) {
        Toast toast = CompatToast.createToast(context, text, Toast.LENGTH_LONG);
        showRepeatingToast(toast, duration);

    }

    private static void showRepeatingToast(final Toast toast, int duration) {

        // The show task runs on this Timer's own thread at about 0, 3000, 6000 ms and so on. With
        // a duration of 10000, the toast is shown about four times before the stop task runs.
        final Timer toastTimer = new Timer();
        // 每隔3s显示一次toast
        toastTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);

        // 设置停止时间
        final Timer stopTimer = new Timer();
        stopTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The stop task hides the current toast, stops further shows and cancels its own
                // timer, which lets both timer threads end.
                toast.cancel();
                toastTimer.cancel();
                stopTimer.cancel();
            }
        }, duration);
    }

    public static void showToastAtPosition(Context context, String text, int duration, int marginLeft, int marginTop) {
        Toast toast = CompatToast.createToast(context.getApplicationContext(), text, duration);
        // marginLeft and marginTop are pixel offsets from the top-left corner.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, marginLeft, marginTop);
        toast.show();
    }

    public static void showCenterToast(Context context, CharSequence text) {
        Toast toast = CompatToast.createToast(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        //设置toast居中
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
        toast.show();
    }
}
