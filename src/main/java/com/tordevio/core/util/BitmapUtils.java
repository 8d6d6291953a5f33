/*
 * Saves a bitmap as a JPEG at quality 80 into a folder under external storage, creating the folder
 * if needed. It then broadcasts a media-scanner intent for the new file. It returns false on any
 * IOException and otherwise returns the result of compress.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static boolean saveBitmap(Context context, Bitmap bmp, String imageName, String newFolderName) {
        // The folder sits one level under the external storage root, and mkdir below creates only
        // that last level.
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + newFolderName;
        // 判断文件夹是否存在，若不存在则新建一个并保存
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdir();
        }
        // 文件
        file = new File(file, imageName);
        boolean isOk;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                isOk = bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            } finally {
                out.close();
            }
            Uri uri = Uri.fromFile(file);
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(scannerIntent);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return isOk ? true : false;
    }
}
