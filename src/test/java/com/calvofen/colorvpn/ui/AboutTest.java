package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.AboutActivity;
import com.melnovio.common.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** About: the version, the privacy and terms pages in the web screen, and the log upload. */
@RunWith(AppTestRunner.class)
public class AboutTest extends UiTest {

    private Activity openAbout() {
        Activity about = click(click(launchToMain(), R.id.setting), R.id.ll_about);
        assertEquals(AboutActivity.class, about.getClass());
        return about;
    }

    @Test
    public void showsTheVersionAndOpensThePages() throws Exception {
        Activity about = openAbout();
        PackageInfo info = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        assertEquals(String.format("v%s  build %d", info.versionName, info.versionCode),
                ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());

        Activity privacy = click(about, R.id.rl_private);
        assertEquals(WebViewActivity.class, privacy.getClass());
        assertEquals(about.getString(R.string.privacy_rul), privacy.getIntent().getStringExtra("web_url"));
        privacy.finish();
        launcher.settle(300);
        Activity terms = click(about, R.id.rl_service);
        assertEquals(WebViewActivity.class, terms.getClass());
        assertEquals(about.getString(R.string.terms_service_rul), terms.getIntent().getStringExtra("web_url"));
    }

    @Test
    public void sixQuickTapsOnTheIconUploadTheLogs() {
        Activity about = openAbout();
        int before = server.Ads.logFiles().size();
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.iv_icon).performClick();
            idle(100);
        }
        assertEquals(about.getString(R.string.uploading_log), ShadowToast.getTextOfLatestToast());
        AppLauncher.waitFor(launcher, () -> server.Ads.logFiles().size() > before, 10000);
        AppLauncher.waitFor(launcher, () -> about.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()), 3000);
    }
}
