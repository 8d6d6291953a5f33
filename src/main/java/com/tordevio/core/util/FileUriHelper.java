/*
 * Turns a File into a file-scheme Uri for IntentHelper's view intents.
 */
package com.tordevio.core.util;

import android.net.Uri;

import java.io.File;

class FileUriHelper {

    static Uri toUri(File file) {
        return Uri.fromFile(file);
    }
}
