/*
 * Builds and unpacks zip archives on the file system. Zipping walks each input recursively through
 * addToZip and names entries by their relative path. The three extraction paths run every entry
 * through checkInsideDir before writing, rejecting entries that resolve outside the target
 * directory. Entry names are re-decoded by taking the string's ISO-8859-1 bytes and reading them
 * as GB2312, and decodeName and decodeComment apply the reverse mapping. Failure handling differs
 * by method: unzipFile rethrows, extractMatching logs and returns what it extracted, and addToZip
 * logs and leaves out the failing file.
 */
package com.tordevio.core.util;

import com.tordevio.core.log.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";
    /**
     * 1 MiB, used both as the buffered stream size and as the size of each copy buffer.
     */
    private static final int BUFFER_SIZE = 0x100000;

    /**
     * 压缩，并设置备注
     *
     * @param inputFiles 被压缩的文件集合
     * @param targetFile 压缩到目标文件
     * @param comment    备注内容
     */
    public static void zipWithComment(Collection<File> inputFiles, File targetFile, String comment) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetFile);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));

        // Each top-level input starts with an empty base folder, so its entry name is just its
        // file name. A failing file is logged inside addToZip and the archive is still completed.
        for (File file : inputFiles) {
            addToZip(file, zos, "");
        }
        // The comment must be set before close, because ZipOutputStream writes it into the
        // end-of-central-directory record when it finishes.
        zos.setComment(comment);
        try {
            // Closing zos also closes fos through the buffered wrapper, and closeQuietly covers
            // the case where close throws first.
            zos.close();
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }


    /**
     * 解压缩一个文件
     *
     * @param zipFile  压缩文件
     * @param destPath 解压缩的目标地址
     * @throws IOException when the archive is corrupt, an entry leaves destPath or a write fails
     */
    public static void unzipFile(File zipFile, String destPath) throws IOException {
        File pathFile = new File(destPath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        ZipFile zip = null;
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            zip = new ZipFile(zipFile);
            // baseDir goes through the same 8859_1-to-GB2312 re-decoding as each entry path below,
            // so the containment check compares paths built the same way.
            File baseDir = new File(new String((destPath + File.separator).getBytes("8859_1"), "GB2312"));
            for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();

                String fileName = new String((destPath + File.separator + entry.getName()).getBytes("8859_1"), "GB2312");
                File file = new File(fileName);
                // A name such as "../x" throws ZipException here. The catch below ends extraction
                // at that entry and passes the exception on; files already written stay on disk.
                checkInsideDir(baseDir, file);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                input = zip.getInputStream(entry);
                if (!file.exists()) {
                    File parentFile = file.getParentFile();
                    // Parent directories are created on demand because an archive need not list a
                    // directory entry before the files inside it.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                int x;
                byte[] buf = new byte[BUFFER_SIZE];
                // Copies until read returns 0 or -1. fos is closed per entry, and the finally
                // block closes whatever is still open if an exception interrupts a copy.
                while ((x = input.read(buf)) > 0) {
                    fos.write(buf, 0, x);
                }
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IoUtils.closeQuietly(zip);
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * The ZipFile stays open on success because the returned enumeration reads from it. It is
     * closed here only when opening it throws.
     */
    public static Enumeration<?> getEntries(File file) throws ZipException, IOException {
        ZipFile zf = null;
        try {
            zf = new ZipFile(file);
            return zf.entries();
        } catch (IOException e) {
            IoUtils.closeQuietly(zf);
            throw e;
        }
    }

    /**
     * Extracts only entries whose name contains pattern as a plain substring; for example, "lib/"
     * matches both "lib/a.so" and "x/lib/b.so". Unlike unzipFile, it creates only the last level
     * of pathIfExist. On any IOException it logs and returns the files written so far instead of
     * throwing.
     */
    public static ArrayList<File> extractMatching(File zipFile, String pathIfExist, String pattern) {
        ArrayList<File> extractedFiles = new ArrayList<File>();
        ZipFile zf = null;
        InputStream input = null;
        byte[] buffer = new byte[BUFFER_SIZE];
        OutputStream fos = null;
        try {
            File destDir = new File(pathIfExist);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
            zf = new ZipFile(zipFile);
            File baseDir = new File(new String((pathIfExist + File.separator).getBytes("8859_1"), "GB2312"));
            for (Enumeration entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (!entry.getName().contains(pattern)) {
                    continue;
                }
                String fileName = new String((pathIfExist + File.separator + entry.getName()).getBytes("8859_1"), "GB2312");
                File file = new File(fileName);
                checkInsideDir(baseDir, file);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                input = zf.getInputStream(entry);
                if (!file.exists()) {
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                int x = 0;
                while ((x = input.read(buffer)) > 0) {
                    fos.write(buffer, 0, x);
                }
                // Both streams are closed before the file is added, so a file appears in the
                // result only after its copy has completed.
                input.close();
                fos.close();
                extractedFiles.add(file);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, e.getMessage());
        } finally {
            IoUtils.closeQuietly(zf);
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(input);
        }
        return extractedFiles;
    }

    /**
     * Entry paths join baseFolder and the file name with File.separator, leaving out the separator
     * at the top level. For example, a folder "res" holding "a.png" yields "res/a.png" on a '/'
     * system. Directories recurse into their children and get no entry of their own, so empty
     * directories are absent from the archive.
     */
    private static void addToZip(File file, ZipOutputStream zos, String baseFolder) {
        FileInputStream fis = null;
        InputStream is = null;

        String path = baseFolder + (baseFolder.trim().length() == 0 ? "" : File.separator) + file.getName();

        try {
            path = new String(path.getBytes("8859_1"), "GB2312");
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // listFiles returns null when the directory cannot be read. The IOException is
                // caught below and logged, and the directory is left out.
                if (children == null) {
                    throw new IOException("Cannot list directory: " + file.getPath());
                }
                for (File f : children) {
                    addToZip(f, zos, path);
                }
            } else {
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                fis = new FileInputStream(file);
                is = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(path);
                zos.putNextEntry(entry);
                while ((count = is.read(data)) != -1) {
                    zos.write(data, 0, count);
                }
                zos.flush();
                zos.closeEntry();
            }
        } catch (IOException ex) {
            LogUtils.d(TAG, ex.getMessage());
        } finally {
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * 返回压缩文件中包含文件名称的数组列表
     *
     * @param zipFile 压缩文件
     */
    public static ArrayList<String> listNames(File zipFile) throws ZipException, IOException {
        ArrayList<String> files = new ArrayList<String>();
        // 在读取完所有条目之后再关闭压缩文件
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<?> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // decodeName maps GB2312 bytes back through 8859_1, the reverse of the decoding
                // used when zipping and extracting.
                files.add(decodeName(entry));
            }
        } finally {
            IoUtils.closeQuietly(zf);
        }
        return files;
    }

    /**
     * 压缩文件
     *
     * @param inputFiles 待压缩的文件数组
     * @param targetFile 压缩后的文件名
     */
    public static void zip(Collection<File> inputFiles, File targetFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetFile);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));
        for (File file : inputFiles) {
            addToZip(file, zos, "");
        }
        try {
            zos.close();
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * 解压输入流中的压缩文件
     *
     * @param input  The input stream
     * @param toDir  The directory into which unzipped
     */
    public static void unzipStream(InputStream input, File toDir) throws IOException {
        if (toDir != null && !toDir.exists()) {
            if (!toDir.mkdirs()) {
                // If the target directory is missing and cannot be created, the method returns
                // without reading input.
                return;
            }
        }
        ZipInputStream zis = new ZipInputStream(input);
        try {
            ZipEntry ze = zis.getNextEntry();
            byte buffer[] = new byte[BUFFER_SIZE];
            // Unlike unzipFile, entry names are used as stored, with no charset re-decoding.
            File baseDir = new File(toDir + File.separator);
            for (; ze != null; ze = zis.getNextEntry()) {
                File file = new File(toDir + File.separator + ze.getName());
                checkInsideDir(baseDir, file);
                // A directory entry that exists or is created is done. If mkdirs fails, it falls
                // through to createNewFile.
                if (ze.isDirectory() && (file.exists() || file.mkdirs())) {
                    continue;
                }
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                // createNewFile returns false for an existing file, so files already on disk are
                // kept and that entry's data is skipped; getNextEntry moves past the unread bytes.
                if (!file.createNewFile()) {
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    int c;
                    while ((c = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, c);
                    }
                    fos.close();
                } finally {
                    IoUtils.closeQuietly(fos);
                }
            }
            zis.close();
        } finally {
            IoUtils.closeQuietly(zis);
        }
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The prefix ends in a
     * separator so that a base of /data/out does not accept /data/outside/x, while a target equal
     * to the base itself is allowed. For example, the entry "../x" under /data/out canonicalizes
     * to /data/x and throws ZipException.
     */
    private static void checkInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new ZipException("Entry is outside of the target directory: " + file.getPath());
        }
    }

    /**
     * Reverses the extraction-side decoding for the comment. getComment returns null when the
     * entry has no comment, which makes this throw NullPointerException.
     */
    public static String decodeComment(ZipEntry entry) throws UnsupportedEncodingException {
        return new String(entry.getComment().getBytes("GB2312"), "8859_1");
    }

    public static String decodeName(ZipEntry entry) throws UnsupportedEncodingException {
        return new String(entry.getName().getBytes("GB2312"), "8859_1");
    }

}
