/*
 * Drives the About screen, reached from the main screen through the settings screen, and checks
 * what it shows and what its taps start. One test reads the version label, then follows the
 * privacy and terms rows into the web screen, checking both the URL each row passes and the page
 * at that URL. The other test taps the icon six times and waits for a new log file on the server
 * and then the success toast.
 */
package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.AboutActivity;
import com.just.agentweb.AgentWeb;
import com.melnovio.common.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rxhttp.RxHttp;

/** About: the version (the manifest's), the privacy and terms pages in the web screen, and the log upload. */
@RunWith(AppTestRunner.class)
public class AboutTest extends UiTest {

    /**
     * Two clicks in a row: the settings button on the main screen, then the About row on the
     * screen it opens; the class check fails early if either click opens something else.
     */
    private Activity openAbout() {
        Activity about = click(click(launchToMain(), R.id.setting), R.id.ll_about);
        assertEquals(AboutActivity.class, about.getClass());
        return about;
    }

    /** The page the web screen's WebView loads, fetched as the WebView would (Robolectric's fetches nothing). */
    private static String page(Activity web) {
        // The WebView sits inside the AgentWeb held in the activity's private agentWeb field, so
        // it is read by reflection; renaming that field breaks this helper.
        WebView view = ((AgentWeb) ReflectionHelpers.getField(web, "agentWeb")).getWebCreator().getWebView();
        // The shadow only records the last URL given to the WebView; RxHttp fetches that URL and
        // blockingFirst waits for the body.
        return RxHttp.get(shadowOf(view).getLastLoadedUrl()).asString().blockingFirst();
    }

    @Test
    public void showsTheVersionAndOpensThePages() throws Exception {
        Activity about = openAbout();
        // The label joins the version name and the build number with two spaces.
        assertEquals("v2.9.7  build 513", ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());

        Activity privacy = click(about, R.id.rl_private);
        assertEquals(WebViewActivity.class, privacy.getClass());
        assertEquals(about.getString(R.string.privacy_rul), privacy.getIntent().getStringExtra("web_url"));
        assertTrue(page(privacy).contains("<h1>Privacy Policy</h1>"));
        // Finishing the privacy screen and settling puts About back on top before the terms row is
        // clicked.
        privacy.finish();
        launcher.settle(300);
        Activity terms = click(about, R.id.rl_service);
        assertEquals(WebViewActivity.class, terms.getClass());
        assertEquals(about.getString(R.string.terms_service_rul), terms.getIntent().getStringExtra("web_url"));
        assertTrue(page(terms).contains("<h1>Terms of Service</h1>"));
    }

    @Test
    public void sixQuickTapsOnTheIconUploadTheLogs() {
        Activity about = openAbout();
        // Counting the server's log files first lets the wait below accept only a file added by
        // this upload.
        int before = server.Ads.logFiles().size();
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.iv_icon).performClick();
            // Each tap is followed by 100 ms of idling, so the six taps land 100 ms apart, as
            // quick taps by a user would.
            idle(100);
        }
        // The uploading toast is there right after the sixth tap; the success toast comes only
        // once the server has the file, hence the waits below.
        assertEquals(about.getString(R.string.uploading_log), ShadowToast.getTextOfLatestToast());
        AppLauncher.waitFor(launcher, () -> server.Ads.logFiles().size() > before, 10000);
        AppLauncher.waitFor(launcher, () -> about.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()), 3000);
    }
}
