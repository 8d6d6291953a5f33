/*
 * Static file helpers for checking existence, reading and writing text, copying, MD5 hashing and
 * choosing cache paths. Existence checks chain fileExists to pathExists, which builds a File
 * through toFile and, if nothing is on disk, probes the string as a content Uri on Android Q and
 * later. Cache helpers place files in a DIR_NAME subdirectory, created on demand, under either the
 * internal cache or external storage.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {
    /**
     * Subdirectory name appended by getCacheFile and getCachePath, but not by
     * getExternalCacheFile.
     */
    private static final String DIR_NAME = "transocks";

    /**
     * 判断文件是否存在（兼容 Uri 和 普通路径）
     *
     * @param file 文件对象
     * @return 是否存在
     */
    public static boolean fileExists(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        // A File missing on disk is retried through pathExists, whose last step treats the path
        // string as a content Uri.
        return pathExists(file.getAbsolutePath());
    }

    /**
     * 判断文件路径是否存在（兼容 Uri 和 普通路径）
     *
     * @param path 文件路径
     * @return 是否存在
     */
    public static boolean pathExists(String path) {
        // toFile gives null whenever FileIntentUtils.isPackageInstalled is true for the path, and
        // that case counts as missing.
        File file = toFile(path);
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        return contentUriExists(path);
    }

    /**
     * 判断指定路径是否是 Uri, 并且是否有对应的文件存在
     *
     * @param path 文件路径
     * @return 是否存在
     */
    private static boolean contentUriExists(String path) {
        // Below API 29 a path that is not on disk is always reported missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AssetFileDescriptor descriptor = null;
            try {
                Uri uri = Uri.parse(path);
                // Opening a read-only descriptor serves as the existence probe, and
                // FileNotFoundException leaves descriptor null, which yields false.
                descriptor = FobApp.getAppContext().getContentResolver().openAssetFileDescriptor(uri, "r");
            } catch (FileNotFoundException e) {
            }
            if (descriptor == null) {
                return false;
            } else {
                try {
                    // The descriptor is closed at once, and a failed close still counts as the
                    // file existing.
                    descriptor.close();
                } catch (IOException e) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 读取文件内容
     */
    public static String readFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        // Lines are joined without separators and then trimmed, so a file holding "a\nb\n" reads
        // back as "ab".
        StringBuffer result = new StringBuffer();
        File fileT = new File(filePath);

        if (!fileT.exists()) {
            return null;
        }

        try {
            FileInputStream input = new FileInputStream(fileT);
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            try {
                String txtLine = br.readLine();
                while (txtLine != null) {
                    result.append(txtLine);
                    txtLine = br.readLine();
                }
            } catch (IOException e) {
                // An IOException while reading returns null once the finally block has closed both
                // streams.
                return null;
            } finally {
                input.close();
                br.close();
            }
        } catch (Exception | OutOfMemoryError e) {
        }
        // Returns null for an empty path, a missing file or a read error.
        return result.toString().trim();
    }

    /**
     * Copies into the directory copyPath under the source's own name, so "/a/b.txt" with copyPath
     * "/c" becomes "/c/b.txt". Nothing happens unless the source exists and is a regular file, and
     * errors are only printed.
     */
    public static void copyFile(String from, String copyPath) {
        File formFile = new File(from);
        File copyFile = new File(copyPath + File.separator + formFile.getName());
        if (formFile.exists()) {//判断源文件是否存在并且为文件
            if (formFile.isFile()) {
                // An existing target is deleted and recreated empty, which is why the append-mode
                // stream below starts from a blank file.
                if (copyFile.exists()) {//判断目标文件是否存在，并且删除已存在的文件
                    copyFile.delete();
                    try {
                        copyFile.createNewFile();//重新创建新的文件
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        copyFile.createNewFile();//重新创建新的文件
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileInputStream inputStream = null;//创建字节输入流对象
                FileOutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(formFile);
                    outputStream = new FileOutputStream(copyFile, true);
                    // Copies in 1024-byte chunks, writing only len bytes because the last read may
                    // be shorter.
                    byte[] bytes = new byte[1024];//创建字节数组对象
                    int len;
                    while ((len = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);//循环读写，写入至指定位置
                    }
                    //关闭流对象
                    inputStream.close();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // These quiet closes cover the error paths, since on success both streams were
                    // already closed inside the try.
                    IoUtils.closeQuietly(inputStream);
                    IoUtils.closeQuietly(outputStream);
                }

            }
        }
    }


    /**
     * 写文件
     *
     * @param mBuffer:写入内容
     * @param path            path: 文件路径
     * @param append          是否追加
     */
    public static boolean writeToFile(String mBuffer, String path, boolean append) {
        // ret becomes true only after both the write and the flush succeed.
        boolean ret = false;
        // Null or empty content returns false without creating or touching the file.
        if (TextUtils.isEmpty(mBuffer)) {
            return false;
        }
        int length = mBuffer.length();

        File file = new File(path);
        try {
            // 创建文件
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file, append);

            byte[] byteBuffer = new byte[length];

            try {
                // getBytes uses the platform default charset.
                out.write(mBuffer.getBytes());
                // In append mode each record is followed by "||", so appending "a" and then "b"
                // leaves "a||b||".
                if (append) {
                    String divider = "||"; // 分隔符
                    out.write(divider.getBytes());
                }
                out.flush();
                ret = true;
            } catch (IOException e) {
                LogUtils.d("cachePath:" + e.getMessage());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Failures to create or open the file land here, are logged, and return false.
            LogUtils.d("cachePath:" + e.getMessage());
        } catch (OutOfMemoryError e1) {
        }
        return ret;
    }


    /**
     * Maps each file's getPath() to its hex MD5, and returns null if dir is not a directory. With
     * isCompare set, subdirectories are hashed recursively and merged into the map. Without it,
     * directories reach getMd5, return null and are skipped.
     */
    public static Map<String, String> computeMd5Map(File dir, boolean isCompare) {
        if (!dir.isDirectory()) {
            return null;
        }

        Map<String, String> map = new HashMap<>();
        File[] files = dir.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() && isCompare) {
                // The recursive call gets a directory, so it never hits the null return that
                // putAll would reject.
                map.putAll(computeMd5Map(files[i], isCompare));
            } else {
                String md5 = getMd5(files[i]);

                if (md5 != null) {
                    map.put(files[i].getPath(), md5);
                }
            }
        }

        return map;
    }

    /**
     * Returns null for anything that is not a regular file, and for any exception raised while
     * hashing.
     */
    public static String getMd5(File file) {
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;

        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);

            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }

        // Signum 1 keeps the value non-negative, but toString(16) drops leading zeros, so a digest
        // starting with 0x0f yields at most 31 characters; only compare these strings with others
        // built the same way.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * 获取缓存目录里的文件
     */
    public static File getCacheFile(Context context, String fileName) {
        // Places the file in the DIR_NAME folder inside the internal cache, creating the folder if
        // needed; the returned File itself is not created.
        String path = context.getCacheDir().getPath() + File.separator + DIR_NAME;
        LogUtils.d(path);
        File dir = new File(path);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    /**
     * 截取文件名写法
     * <p>
     * 截取后，文件名可能为空，以免程序出错，重写函数，返回字符串。
     */
    public static String getFileName(String filePath) {
        // Returns a single space, not an empty string, when the path is empty or has no '/'.
        if (TextUtils.isEmpty(filePath) || !filePath.contains("/")) {
            return " ";
        }

        String fileName = "";
        try {
            // Takes everything after the last '/', so "/sdcard/x/a.txt" gives "a.txt" and "/dir/"
            // gives "".
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        } catch (Exception e) {
            LogUtils.w("getFileName error => " + filePath);
        }
        return fileName;
    }

    /**
     * 返回缓存目录路径
     */
    public static String getCachePath(Context context) {
        String cachePath;
        // The internal cache is chosen only when external storage is both unmounted and removable;
        // otherwise the path sits under the external storage root.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            cachePath = context.getCacheDir().getPath() + File.separator + DIR_NAME;
        } else {
            cachePath = Environment.getExternalStorageDirectory().getPath() + File.separator + DIR_NAME;
        }
        LogUtils.d("cachePath:" + cachePath);
        File dir = new File(cachePath);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        // The path is returned even if mkdirs failed.
        return cachePath;
    }

    /**
     * 外存根目录
     */
    public static File getExternalStorageRoot() {
        String path = Environment.getExternalStorageDirectory().getPath();
        return new File(path);
    }

    public static File toFile(String path) {
        // Uses FileIntentUtils.isPackageInstalled, which delegates to StringUtils.isEmpty, as the
        // guard that returns null.
        if (FileIntentUtils.isPackageInstalled(path)) {
            return null;
        } else {
            return new File(path);
        }
    }

    public static File getExternalCacheFile(Context context, String fileName) {
        // Unlike getCacheFile, no DIR_NAME subfolder is used, and nothing is created on disk.
        String path = context.getExternalCacheDir() + File.separator + fileName;
        return new File(path);
    }

}
