/*
 * Shares a promotional text with the app's Play Store link as plain text. It can go through the
 * system chooser, to one named package, or through a chooser built from an explicit list of
 * targets. getShareText and getPlayStoreLink supply the two parts of the message.
 * queryShareTargets sorts the installed text/plain receivers into a preferred list and the rest.
 */
package com.melnovio.common.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareUtils {

    /**
     * setPackage limits delivery to that app; resolveActivity returns null when the app is not
     * installed, and a toast is shown instead of calling startActivity, which would throw
     * ActivityNotFoundException.
     */
    private static void shareToPackage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        PackageManager packageManager = context.getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            intent.putExtra(Intent.EXTRA_TEXT, getShareText() + getPlayStoreLink());
            context.startActivity(intent);
        } else {
            ToastUtils.showToast(context, context.getResources().getString(R.string.install_app_tips));
        }
    }

    // Splits share targets into preferred social apps and the rest; Bluetooth and NFC are dropped
    private static List<List<ResolveInfo>> queryShareTargets() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager packageManager = BaseApp.getAppContext2().getPackageManager();
        List<List<ResolveInfo>> packages = new ArrayList<>();
        // This list is trimmed in place through the iterator, so after the loop it holds only the
        // apps that matched no rule.
        List<ResolveInfo> archivePn = packageManager.queryIntentActivities(intent, 0);
        List<ResolveInfo> defsharePn = new ArrayList<>();
        Iterator<ResolveInfo> it = archivePn.iterator();
        while (it.hasNext()) {
            ResolveInfo resolveInfo = it.next();
            LogUtils.e("+++", resolveInfo.activityInfo.packageName);
            // Every rule is an exact package match except one, which accepts any package name
            // containing "whatsapp".
            if (resolveInfo.activityInfo.packageName.equals("com.android.bluetooth") || resolveInfo.activityInfo.packageName.equals("com.android.nfc") ||
                    resolveInfo.activityInfo.packageName.equals("com.facebook.katana") ||
                    resolveInfo.activityInfo.packageName.equals("com.google.android.apps.plus") ||
                    resolveInfo.activityInfo.packageName.equals("com.facebook.orca") ||
                    resolveInfo.activityInfo.packageName.contains("whatsapp") ||
                    resolveInfo.activityInfo.packageName.equals("com.twitter.android")) {
                if (resolveInfo.activityInfo.packageName.equals("com.android.bluetooth") || resolveInfo.activityInfo.packageName.equals("com.android.nfc")) {
                    it.remove();
                } else {
                    defsharePn.add(resolveInfo);
                    it.remove();
                }
            }
        }
        // A null entry closes the preferred list, so it always holds one element more than the
        // number of matched apps.
        defsharePn.add(null);
        packages.add(defsharePn);
        packages.add(archivePn);
        return packages;
    }

    /**
     * Throws IndexOutOfBoundsException when targets is empty and NullPointerException on a null
     * entry, such as the one queryShareTargets appends.
     */
    public static void shareToTargets(List<ResolveInfo> targets, Context context, String dialogTitle, String text) {
        List<Intent> targetIntents = new ArrayList<>();
        Intent origninal = new Intent(Intent.ACTION_SEND);
        origninal.setType("text/plain");
        for (ResolveInfo info : targets) {
            String packageName = info.activityInfo.packageName;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The explicit component sends the intent to that exact activity rather than letting
            // the system resolve a handler.
            intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
            targetIntents.add(intent);
        }

        // The first target becomes the chooser's main intent and the rest go into
        // EXTRA_INITIAL_INTENTS, so every given target appears; with three targets, one goes here
        // and two are added as initial intents.
        Intent chooser = Intent.createChooser(targetIntents.remove(0), dialogTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
        context.startActivity(chooser);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public static String getPlayStoreLink() {
        String playStoreLink = null;
        if (TextUtils.isEmpty(playStoreLink)) {
            // The URL ends with the running package name, so the link points at this app's own
            // store listing.
            playStoreLink = "https://play.google.com/store/apps/details?id=" + BaseApp.getAppContext2().getPackageName();
        }
        return playStoreLink;
    }

    public static String getShareText() {
        String shareText = null;
        if (TextUtils.isEmpty(shareText)) {
            // Puts the localized app_name in front of fixed English text; the trailing space lets
            // shareToPackage append the link directly.
            shareText = BaseApp.getAppContext2().getResources().getString(R.string.app_name) + "- The safest & fastest VPN proxy service. Unblock any sites! Encrypt network channel! No logs!\n" +
                    "No configuration! One-tap connection! High-speed Line! No Ads & Totally Free!\n" +
                    "Recommend it to everyone! Try it Now! ";
        }
        return shareText;
    }


    public static void shareApp(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Inserts "Download link:" between message and link, and lets every text/plain receiver
        // appear in the chooser.
        intent.putExtra(Intent.EXTRA_TEXT, getShareText() + "Download link:" + getPlayStoreLink());
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, "Share To"));
    }
}
