package com.melnovio.common.utils;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovio.common.R;

/**
 * Every show method builds a fresh MaterialDialog.e and calls q0() last. Any Exception is printed
 * and the call returns normally. Null or empty strings and null callbacks are never passed to the
 * builder.
 */
public class DialogUtils
{
    /**
     * Set only by getInstance; every other member is static.
     */
    private static DialogUtils instance;
    
    /**
     * The primary colour is applied only with a positive label, and the grey colour only with a
     * negative label.
     */
    public static void showConfirmDialog(final Context context, final String title, final String content, final String positiveText, final String negativeText, final MaterialDialog.l_2 onPositive, final MaterialDialog.l_2 onNegative) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (title != null && !title.isEmpty()) {
                builder.w0(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                builder.S(negativeText);
                builder.M(context.getResources().getColor(R.color.text_gray));
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            if (onNegative != null) {
                builder.b0(onNegative);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void showCustomView(final Context context, final View view) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            // The view is passed with false as the second argument; no title, text or buttons are
            // added.
            builder.transient__2(view, false);
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * notCancelable true calls return__2(false). False leaves the builder default untouched rather
     * than passing true.
     */
    public static void showOptionDialog(final Context context, final String title, final String content, final boolean blockKeys, final boolean notCancelable, final String positiveText, final MaterialDialog.l_2 onPositive) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (blockKeys) {
                // Consume every key event so keys cannot dismiss the dialog.
                builder.D((dialog, keyCode, event) -> true);
            }
            if (notCancelable) {
                builder.return__2(false);
            }
            if (title != null && !title.isEmpty()) {
                builder.w0(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                // i0(true) is set only here, and only when a positive label is given.
                builder.i0(true);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same as showConfirmDialog, plus the blockKeys and notCancelable options of showOptionDialog.
     */
    public static void showDialogWithButtons(final Context context, final String title, final String content, final boolean blockKeys, final boolean notCancelable, final String positiveText, final String negativeText, final MaterialDialog.l_2 onPositive, final MaterialDialog.l_2 onNegative) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (blockKeys) {
                // Consume every key event so keys cannot dismiss the dialog.
                builder.D((dialog, keyCode, event) -> true);
            }
            if (notCancelable) {
                builder.return__2(false);
            }
            if (title != null && !title.isEmpty()) {
                builder.w0(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                builder.S(negativeText);
                builder.M(context.getResources().getColor(R.color.text_gray));
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            if (onNegative != null) {
                builder.b0(onNegative);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * No positive label is set here, yet the primary colour always is.
     */
    public static void showSimpleDialog(final Context context, final String content, final boolean notCancelable, final MaterialDialog.l_2 onPositive) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (notCancelable) {
                builder.return__2(false);
            }
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            builder.e0(context.getResources().getColor(R.color.colorPrimary));
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void showUpdateDialog(final Context context, final String content, final MaterialDialog.l_2 onPositive) {
        // The only method that checks context for null; the others rely on the catch below.
        if (context == null) {
            return;
        }
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            // The label always comes from R.string.update_confirm; there is no caller text or
            // cancel option.
            builder.k0(context.getString(R.string.update_confirm));
            builder.e0(context.getResources().getColor(R.color.colorPrimary));
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void showDialogWithCheck(final Context context, final String content, final boolean cancelable, final String positiveText, final MaterialDialog.l_2 onPositive) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            // Unlike showOptionDialog, return__2 is always called, and the caller's value is
            // passed straight through.
            builder.return__2(cancelable);
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Synchronized lazy singleton; the instance holds no state of its own.
     */
    public static synchronized DialogUtils getInstance() {
        if (DialogUtils.instance == null) {
            DialogUtils.instance = new DialogUtils();
        }
        return DialogUtils.instance;
    }
    
    /**
     * Like showInfoDialog, but with no title.
     */
    public static void showMessageDialog(final Context context, final String content, final String positiveText, final MaterialDialog.l_2 onPositive) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void showDialogWithCheckAndTwoLines(final Context context, final String content, final boolean cancelable, final String positiveText, final String negativeText, final MaterialDialog.l_2 onPositive) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            builder.return__2(cancelable);
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                // The negative label gets no colour here, unlike showConfirmDialog, and there is
                // no negative callback.
                builder.S(negativeText);
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Like showConfirmDialog with a single button and no negative callback.
     */
    public static void showInfoDialog(final Context context, final String title, final String content, final String positiveText, final MaterialDialog.l_2 onPositive) {
        try {
            final MaterialDialog.e builder = new MaterialDialog.e(context);
            if (title != null && !title.isEmpty()) {
                builder.w0(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.private__2(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.k0(positiveText);
                builder.e0(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.d0(onPositive);
            }
            builder.q0();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
