/*
 * Static helpers that show MaterialDialog prompts from a Context, each differing only in which of
 * title, content, buttons, callbacks, key blocking and cancelable settings it applies. Every
 * positive label is coloured with R.color.colorPrimary, while negative labels get
 * R.color.text_gray only in showConfirmDialog and showDialogWithButtons. The getInstance singleton
 * carries no state, since every method is static.
 */
package com.melnovio.common.utils;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovio.common.R;

/**
 * Every show method builds a fresh MaterialDialog.Builder and calls show() last. Any Exception is printed
 * and the call returns normally. Null or empty strings and null callbacks are never passed to the
 * builder.
 */
public class DialogUtils
{
    /**
     * Created lazily by getInstance; the class has no instance fields, so the object holds
     * nothing.
     */
    private static DialogUtils instance;
    
    /**
     * Two-button dialog with an optional title. A button appears only when its label is non-empty,
     * e.g. an empty negativeText gives a single positive button, while each non-null callback is
     * registered whether or not its label was set.
     */
    public static void showConfirmDialog(final Context context, final String title, final String content, final String positiveText, final String negativeText, final MaterialDialog.SingleButtonCallback onPositive, final MaterialDialog.SingleButtonCallback onNegative) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (title != null && !title.isEmpty()) {
                builder.title(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                // The colour is resolved through the context's resources and applied only together
                // with a label, so an unlabelled button keeps the builder's defaults.
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                builder.negativeText(negativeText);
                builder.negativeColor(context.getResources().getColor(R.color.text_gray));
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            if (onNegative != null) {
                builder.onNegative(onNegative);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Shows the given view with no title or buttons; false keeps the view out of a scroll wrapper,
     * and cancelable is left at the builder default.
     */
    public static void showCustomView(final Context context, final View view) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.customView(view, false);
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * notCancelable true calls cancelable(false). False leaves the builder default untouched rather
     * than passing true.
     */
    public static void showOptionDialog(final Context context, final String title, final String content, final boolean blockKeys, final boolean notCancelable, final String positiveText, final MaterialDialog.SingleButtonCallback onPositive) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            // With blockKeys and notCancelable both true, key events are consumed and
            // cancelable(false) is set, so the prompt stays up until one of its buttons is used.
            if (blockKeys) {
                // Consume every key event so keys cannot dismiss the dialog.
                builder.keyListener((dialog, keyCode, event) -> true);
            }
            if (notCancelable) {
                builder.cancelable(false);
            }
            if (title != null && !title.isEmpty()) {
                builder.title(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                // positiveFocus(true) is set only here, and only when a positive label is given.
                builder.positiveFocus(true);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            // No negative button or negative callback can be configured here.
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same button, title and content handling as showConfirmDialog, plus the key-blocking and
     * cancelable flags of showOptionDialog, which are applied before the text.
     */
    public static void showDialogWithButtons(final Context context, final String title, final String content, final boolean blockKeys, final boolean notCancelable, final String positiveText, final String negativeText, final MaterialDialog.SingleButtonCallback onPositive, final MaterialDialog.SingleButtonCallback onNegative) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (blockKeys) {
                // Consume every key event so keys cannot dismiss the dialog.
                builder.keyListener((dialog, keyCode, event) -> true);
            }
            if (notCancelable) {
                builder.cancelable(false);
            }
            if (title != null && !title.isEmpty()) {
                builder.title(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                builder.negativeText(negativeText);
                builder.negativeColor(context.getResources().getColor(R.color.text_gray));
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            if (onNegative != null) {
                builder.onNegative(onNegative);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The positive label is always the platform OK string, and the primary colour always applied.
     */
    public static void showSimpleDialog(final Context context, final String content, final boolean notCancelable, final MaterialDialog.SingleButtonCallback onPositive) {
        // No title can be set; only content, the cancelable flag and one button.
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (notCancelable) {
                builder.cancelable(false);
            }
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            // The label comes from the platform string resource, so it follows the device
            // language.
            builder.positiveText(context.getString(android.R.string.ok));
            builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A null context returns before any builder is made, which only this method checks; the button
     * label comes from R.string.update_confirm.
     */
    public static void showUpdateDialog(final Context context, final String content, final MaterialDialog.SingleButtonCallback onPositive) {
        if (context == null) {
            return;
        }
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            builder.positiveText(context.getString(R.string.update_confirm));
            builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Content plus one optional positive button and no title; no check box or other control is
     * configured here.
     */
    public static void showDialogWithCheck(final Context context, final String content, final boolean cancelable, final String positiveText, final MaterialDialog.SingleButtonCallback onPositive) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            // Unlike showOptionDialog, cancelable is always called, and the caller's value is
            // passed straight through.
            builder.cancelable(cancelable);
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Synchronized lazy creation; the first caller builds the instance and later callers get the
     * same one.
     */
    public static synchronized DialogUtils getInstance() {
        if (DialogUtils.instance == null) {
            DialogUtils.instance = new DialogUtils();
        }
        return DialogUtils.instance;
    }
    
    /**
     * Like showDialogWithCheck but leaves cancelable at the builder default.
     */
    public static void showMessageDialog(final Context context, final String content, final String positiveText, final MaterialDialog.SingleButtonCallback onPositive) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The negative label, when given, gets no colour and no callback, since none is accepted; only
     * the positive button can trigger code.
     */
    public static void showDialogWithCheckAndTwoLines(final Context context, final String content, final boolean cancelable, final String positiveText, final String negativeText, final MaterialDialog.SingleButtonCallback onPositive) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.cancelable(cancelable);
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (negativeText != null && !negativeText.isEmpty()) {
                builder.negativeText(negativeText);
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Title, content and one positive button; cancelable and key handling keep the builder
     * defaults.
     */
    public static void showInfoDialog(final Context context, final String title, final String content, final String positiveText, final MaterialDialog.SingleButtonCallback onPositive) {
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (title != null && !title.isEmpty()) {
                builder.title(title);
            }
            if (content != null && !content.isEmpty()) {
                builder.content(content);
            }
            if (positiveText != null && !positiveText.isEmpty()) {
                builder.positiveText(positiveText);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            builder.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
