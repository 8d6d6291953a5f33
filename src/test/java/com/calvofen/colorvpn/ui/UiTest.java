package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.melnovio.common.app.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import account.SessionManager;

/**
 * Shared steps of the screen tests: a fresh install with the stand-in server running, the app
 * launched from its launcher activity, clicks that let the app go on, and the screens it opens.
 */
public abstract class UiTest {
    protected AppLauncher launcher;

    @Before
    public void freshInstall() throws Exception {
        AppLauncher.freshInstall();
        launcher = new AppLauncher();
    }

    @After
    public void closeScreens() {
        launcher.closeScreens();
    }

    /**
     * A later run: the guide was seen, so the launch ends on the main screen; the start signs the
     * device in, under whose id the settings are kept.
     */
    protected ColorMainActivity launchToMain() {
        AppSettings.getInstance().saveGuideShown();
        Activity top = launcher.launch();
        assertEquals(ColorMainActivity.class, top.getClass());
        launcher.waitForSignIn(10000);
        return (ColorMainActivity) top;
    }

    /** A later run of a user signed in with an e-mail account (the server tells such accounts its notifications). */
    protected ColorMainActivity launchSignedInToMain() {
        launchToMain();
        SessionManager.getInstance().verifyAndLogin("user" + System.nanoTime() + "@example.com", "secret-1").blockingFirst();
        launcher.closeScreens();
        launcher = new AppLauncher();
        return launchToMain();
    }

    /** Clicks the view and lets the app run for a while; returns the screen on top. */
    protected Activity click(View view) {
        assertNotNull("view to click", view);
        view.performClick();
        return launcher.settle(1000);
    }

    protected Activity click(Activity activity, int id) {
        return click(activity.findViewById(id));
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the view and returns the first screen the app asked to start, before it is run. */
    protected static Intent clickForIntent(View view) {
        assertNotNull("view to click", view);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what was started before
        }
        // a debounced click is taken only once the previous one's frame has passed
        idle(50);
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A browser on the device, so web links resolve. */
    protected static void installBrowser() {
        android.content.ComponentName browser = new android.content.ComponentName("com.example.browser", "com.example.browser.Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** An app installed on the device (not a system app). */
    protected static void installApp(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown dialog fragment whose tag starts with the given name (DialogFragmentUtils adds a counter). */
    protected static Fragment dialogFragment(FragmentActivity activity, String tag) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getTag() != null && f.getTag().startsWith(tag)) {
                return f;
            }
        }
        return null;
    }
}
