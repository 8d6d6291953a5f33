package com.melnovio.common.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.report.ReportManager;
import com.tordevio.core.log.XlogManager;
import com.tordevio.core.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import server.Ads;
import server.StandInServer;

/** Reports go to /log, a connect log that failed to go is kept and sent again, log files go to /log/file. */
@RunWith(AppTestRunner.class)
public class ReportTest extends AdTestCase {

    /**
     * A missing key never matches, because value.equals(null) is false, so a store match alone is
     * not enough.
     */
    private static boolean received(String store, String key, String value) {
        return Ads.reports().stream().anyMatch(r -> store.equals(r.store) && value.equals(r.kv.get(key)));
    }

    @Test
    public void clickOnTimeBannerIsReported() throws Exception {
        AppLauncher launcher = AdTests.launch();
        ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        main.findViewById(R.id.group_color_rw_2).performClick();
        AppLauncher.waitFor(launcher, () -> received("client_event", "event", "clickAdd2HourAd"), 10000);
        // This check may match any client_event report, not only the clickAdd2HourAd one the wait
        // found.
        assertTrue(Ads.reports().stream().anyMatch(r -> "client_event".equals(r.store)
                && "home".equals(r.kv.get("SubEntrance")) && r.kv.containsKey("userId")));
        // The loaders' events reach the analytics stand-in.
        assertTrue(FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> e.name.startsWith("Ads_")));
    }

    @Test
    public void failedConnectLogIsKeptAndSentAgain() throws Exception {
        AppLauncher launcher = AdTests.launch();
        AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        StandInServer.stop();
        try {
            // The send happens while the server is down, so it fails and the log is kept; a
            // non-empty "key_error_log" value shows it was stored.
            ReportManager.getInstance().getAdTracker().resetConnect().connectStart().connectError().build().send();
            AppLauncher.waitFor(launcher, () -> !"".equals(PrefsUtils.getGlobalValue("key_error_log", "")), 15000);
        } finally {
            StandInServer.start();
        }
        // The kept log goes out again with reportRetries "1", and the stored list then reads "[]",
        // emptied once the log is sent.
        ReportManager.getInstance().reportErrorLogsNow();
        AppLauncher.waitFor(launcher, () -> received("client_connect_log", "reportRetries", "1"), 15000);
        AppLauncher.waitFor(launcher, () -> "[]".equals(PrefsUtils.getGlobalValue("key_error_log", "")), 10000);
    }

    @Test
    public void logFilesAreUploaded() throws Exception {
        AppLauncher launcher = AdTests.launch();
        // the app has written its log files, which the upload zips
        AppLauncher.waitFor(launcher, () -> new File(XlogManager.rootPath, "logs").isDirectory(), 10000);
        // Earlier tests may already have uploaded files, so only names added after this count are
        // checked.
        int before = Ads.logFiles().size();
        // Waits up to 20 s for the upload to end; the outcome is judged by the server's list, not
        // by the observer.
        LogUploader.getInstance().upload(LogUploader.LogUploadType.TYPE_CLICK).test().await(20, TimeUnit.SECONDS);
        assertTrue(Ads.logFiles().size() > before);
        assertTrue(Ads.logFiles().get(Ads.logFiles().size() - 1).contains("-click-"));
        // The newest name must end in ".zip": its last four characters are compared.
        assertEquals(".zip", Ads.logFiles().get(Ads.logFiles().size() - 1).substring(Ads.logFiles().get(Ads.logFiles().size() - 1).length() - 4));
    }
}
