/*
 * Uploads the app's log archives on a new thread. It closes the log and zips the logs into a file
 * named after the upload type, user id, app name, timestamp and version code. It then lists every
 * .zip in the logs directory and uploads each one, emitting one BaseResponse per file. The
 * instance is a lazily created singleton.
 */
package com.melnovio.common.report;

import account.SessionManager;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.log.XlogManager;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.DisplayUtils;
import com.melnovio.common.R;
import com.melnovio.common.api.ApiParams;
import com.melnovio.common.api.ApiService;
import com.melnovio.common.api.base.BaseResponse;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogUploader {
    /**
     * Matches by name suffix only; the directory argument is ignored and the match is
     * case-sensitive.
     */
    private FilenameFilter zipFileFilter = (file, s) -> isZipFile(file, s);
    public interface LogUploadType {
        String TYPE_CLICK = "click";
        String TYPE_SERVER = "server";
        String TYPE_FEEDBACK = "feedback";
    }

    private static volatile LogUploader instance;
    private LogUploader() {}

    public static LogUploader getInstance() {
        // Double-checked locking: the volatile field lets the outer check skip the lock once the
        // instance exists.
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new LogUploader();
                }
            }
        }
        return instance;
    }

    /**
     * 上传日志
     *
     * @param type 日志类型（点击、服务器、反馈）
     * @return Observable 流，用于订阅结果
     */
    public Observable<BaseResponse> upload(String type) {
        // The single emitted true only triggers the listing step, so files are listed after
        // zipping returns. Every .zip in the directory is uploaded, including any already present.
        return Observable.<Boolean>create(
                        emitter -> {
                            // 关闭日志文件读写
                            LogHelper.closeLog();
                            // 将日志压缩到一个文件
                            LogHelper.zipLogs(buildZipPath(type));
                            // 通知观察者压缩成功
                            emitter.onNext(true);
                            emitter.onComplete();
                        })
                // 转换为文件列表流（过滤仅 ZIP 文件）
                .flatMap(ignored -> listLogFiles(ignored))
                // 上传每个 ZIP 文件
                .flatMap(file -> uploadFile((File) file))
                .subscribeOn(Schedulers.newThread());
    }

    // ------------ 辅助方法 ------------

    /**
     * 构建 ZIP 文件路径
     */
    private String buildZipPath(String type) {
        // Underscored timestamp that fits in a file name. Locale.CHINA fixes how the digits are
        // formatted.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
        String date = format.format(new Date());
        String versionName =
                "V" + DeviceInfo.getVersionCode(FobApp.getAppContext()); // 应用版本号
        int userId = SessionManager.getInstance().getUserId(); // 用户 ID
        String appName = DisplayUtils.getStringById(R.string.app_name); // 应用名
        // Yields prefix-type-userId-appName-timestamp-V<code>.zip; for example, type click and
        // user 42 give prefix-click-42-appName-timestamp-V<code>.zip.
        String zipFileName =
                String.format(
                        Locale.US,
                        "%s-%s-%d-%s-%s-%s%s",
                        ApiParams.logPrefix,
                        type,
                        userId,
                        appName,
                        date, // 日期时间
                        versionName,
                        ".zip"); // 文件后缀
        LogUtils.i("getLogZipPath = " + zipFileName);
        return zipFileName;
    }
    /**
     * 返回 ZIP 文件列表流
     */
    private Observable listLogFiles(Boolean ignored) throws Exception {
        // Lists XlogManager.rootPath/logs through zipFileFilter.
        File logDir = new File(XlogManager.rootPath + File.separator + "logs"); // 日志目录
        File[] files = logDir.listFiles(zipFileFilter); // 过滤 ZIP 文件
        final List<File> fileList = Arrays.asList(files); // 转文件列表
        return Observable.fromIterable(fileList); // 返回流
    }

    /**
     * 上传单个文件
     */
    private static Observable uploadFile(File file) throws Exception {
        LogUtils.i("upload file path => ：" + file.getAbsolutePath()); // 打印文件路径
        // Each file becomes its own upload Observable, merged by the flatMap in upload().
        return ApiService.getInstance().uploadLogFile(file); // 调用上传接口
    }
    /**
     * 文件过滤器（仅接受 ZIP 文件）
     */
    private static boolean isZipFile(File dir, String name) {
        return name.endsWith(".zip"); // 仅保留 ZIP 文件
    }




}
