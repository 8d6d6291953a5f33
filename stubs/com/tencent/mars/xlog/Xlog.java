// Stand-in for Tencent Mars xlog's native appender: writes plain text lines to
// <logDir>/<prefix>_<yyyyMMdd>.xlog (the real one compresses them), and to android.util.Log when
// the console is turned on. Lines below the level given to appenderOpen are dropped.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Drops lines below the level set by appenderOpen, echoes the rest to android.util.Log while the
 * console is on, and appends them as text to the file opened there.
 */
public class Xlog implements Log.LogImp {
    private static final String[] LEVELS = {"V", "D", "I", "W", "E"};
    private static int level;
    private static boolean console;
    private static Writer writer;

    /**
     * mode, cacheDir, cacheDays and pubKey are ignored here, while Mars xlog encrypts with pubKey;
     * if the file cannot be opened, later lines reach only the console.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String namePrefix, int cacheDays, String pubKey) {
        Xlog.level = level;
        closeWriter();
        try {
            File dir = new File(logDir);
            dir.mkdirs();
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            writer = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        console = isOpen;
    }

    @Override
    public void log(int lvl, String tag, String msg) {
        if (lvl < level) return;
        if (console) {
            android.util.Log.println(android.util.Log.VERBOSE + lvl, tag, String.valueOf(msg));
        }
        synchronized (Xlog.class) {
            if (writer == null) return;
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write("[" + LEVELS[Math.max(0, Math.min(4, lvl))] + "][" + time + "][" + tag + "] " + msg + "\n");
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void appenderClose() {
        synchronized (Xlog.class) {
            closeWriter();
        }
    }

    @Override
    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            try {
                if (writer != null) writer.flush();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeWriter() {
        try {
            if (writer != null) writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
    }
}
