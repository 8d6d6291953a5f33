package com.tordevio.core.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.tordevio.core.FobApp;

import java.io.File;

/**
 * Builds the intents ActivityLauncher starts from the application context, so each carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
class IntentHelper {

    static boolean isIntentSafe(Intent intent) {
        return !FobApp.getAppContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** A view intent for the uri, or null when no activity handles it. */
    static Intent fromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return isIntentSafe(intent) ? intent : null;
    }

    static Intent fromString(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** A view intent typed from the file extension, or null for a missing file. */
    static Intent fromFile(File file) {
        if (!FileUtils.fileExists(file)) {
            return null;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileUriHelper.toUri(file), type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The launch intent of the package, or null when it has none. */
    static Intent fromPath(String packageName) {
        return FobApp.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
