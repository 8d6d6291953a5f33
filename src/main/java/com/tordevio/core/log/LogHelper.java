/*
 * Sets XlogManager's paths for the current process and gathers its log files into a zip. init must
 * run first: it stores the context and the process name read from /proc, then initLog points
 * XlogManager at the app's files directory. The main process logs to "/logs", and any other
 * process gets a subdirectory and file name taken from its process name. zipLogs later searches
 * rootPath/logs recursively for log files, sorts them newest first and zips them into that same
 * directory.
 */
package com.tordevio.core.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tordevio.core.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogHelper {

    private static String TAG = "LogHelper";
    /**
     * Set by init. initLog and isMainProcess dereference it, so calling them before init fails.
     */
    static Context context;

    public static String processName;

    private static void initLog() {
        try {
            if (!isMainProcess()) {
                // For a process named "pkg:remote", both the subdirectory "/logs/pkg:remote" and
                // the log file name come from it.
                XlogManager.logSubDir = String.format("/logs/%s", getProcessName());
                XlogManager.logFileName = getProcessName();
            } else {
                XlogManager.logSubDir = "/logs";
            }
            XlogManager.rootPath = context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : Environment.getExternalStorageState();
            String cacheSubDir = "xlog/";
            if (!isMainProcess()) {
                // Uses the processName field stored by init, while the lines above read /proc
                // again.
                cacheSubDir += processName;
            }
            XlogManager.cachePath = context.getFilesDir() + File.separator + cacheSubDir;
            XlogManager.setRootPath(XlogManager.rootPath);
            XlogManager.setLogSubDir(XlogManager.logSubDir);
            LogUtils.setLogEnable(true);
            LogUtils.i(TAG, String.format("log:%s,cache:%s", XlogManager.rootPath + XlogManager.logSubDir, XlogManager.cachePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static List<File> listLogFiles(String path) {
        List<File> items = new ArrayList<>();
        // collectLogFiles fills the list it is given and returns that same list.
        items = collectLogFiles(path, items);
        if (items != null && items.size() > 0) {
            Collections.sort(items, (file1, file2) -> compareByLastModified(file1, file2));
        }
        return items;
    }

    private static List<File> collectLogFiles(String path, List<File> items) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // The recursive result is ignored because it adds into the shared items
                        // list.
                        collectLogFiles(file.getAbsolutePath(), items);
                    } else {
                        // The suffix check on "log.txt" also matches names such as "applog.txt".
                        if (file.getAbsolutePath().endsWith(".xlog") || file.getAbsolutePath().endsWith("log.txt")) {
                            items.add(file);
                        }
                    }
                }
            }
        }
        return items;
    }

    public static void zipLogs(String zipFileName) {
        List<File> logFiles = new ArrayList<>();
        String baseDir = getBaseDir();
        // If the logs directory is missing, an empty list is passed and the zip target still lies
        // inside it.
        String logDir = baseDir + File.separator + "logs";
        if (new File(logDir).exists()) {
            logFiles = listLogFiles(logDir);
        }
        LogUtils.d(TAG, "zip path = %s", logDir + File.separator + zipFileName);
        try {
            // Failures are only printed, and the caller gets no signal.
            ZipUtils.zip(logFiles, new File(logDir + File.separator + zipFileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getProcessName() {
        BufferedReader reader = null;
        try {
            // cmdline holds the process name; trim removes surrounding whitespace.
            reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline"));
            String processName = reader.readLine().trim();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On failure the result is "", so isMainProcess is false, and initLog builds "/logs/" with
        // an empty file name.
        return "";
    }

    public static void flushLog() {
        try {
            XlogManager.flushAndClose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeLog() {
        try {
            XlogManager.flushLogs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init(Context context) {
        processName = getProcessName();
        LogHelper.context = context;
        initLog();
    }

    private static boolean isMainProcess() {
        // An empty process name counts as not the main process.
        return !TextUtils.isEmpty(processName) && context.getPackageName().equals(processName);
    }

    // Newest files first
    private static int compareByLastModified(File folder1, File folder2) {
        // The arguments are swapped so larger timestamps sort first; Long.compare also avoids the
        // overflow a subtraction could cause.
        return Long.compare(folder2.lastModified(), folder1.lastModified());
    }

    public static void setEnabled(boolean enabled) {
        // Only changes console output; file logging is untouched.
        XlogManager.consoleEnabled = enabled;
    }

    private static String getBaseDir() {
        return XlogManager.rootPath;
    }
}
