package com.melnovio.common.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

/** The consent form: asked for when the consent service requires it, and the answer is kept. */
@RunWith(AppTestRunner.class)
public class ConsentTest extends AdTestCase {

    @After
    public void tearDown() {
        UserMessagingPlatform.setTestConsentRequired(null);
    }

    @Test
    public void requiredFormIsShownAndAnswered() throws Exception {
        UserMessagingPlatform.setTestConsentRequired(true);
        AppLauncher launcher = AdTests.launch();
        Activity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
        // The main screen asks the consent service and shows the form it owes.
        AppLauncher.waitFor(launcher, UserMessagingPlatform::isFormShown, 10000);
        UserMessagingPlatform.answerShownForm(true);
        launcher.settle(500);
        assertFalse(UserMessagingPlatform.isFormShown());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).contains("IABTCF_TCString"));
    }
}
