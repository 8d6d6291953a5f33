/*
 * Walks the first-run guide through the UI. Each test starts from the fresh install that UiTest
 * sets up, so the guide has not been seen yet. The first test steps through the guide with its
 * next button, watching the progress bar and tip text, until the guide closes onto the main
 * screen. The second test shows that the guide counts as seen once it has opened, so a second
 * launch goes straight to the main screen.
 */
package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.GuideActivity;
import com.melnovio.common.app.AppSettings;
import com.tordevio.core.activity.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

/** The guide: shown over the main screen on the first run only, three steps, then closed. */
@RunWith(AppTestRunner.class)
public class GuideTest extends UiTest {

    @Test
    public void firstRunWalksThroughTheThreeSteps() {
        Activity guide = launcher.launch();
        assertEquals(GuideActivity.class, guide.getClass());
        // The flag is already set while the guide is on its first step, so a guide that is closed
        // early is not shown again.
        assertTrue(AppSettings.getInstance().isGuideShown());
        RoundCornerProgressBar progress = guide.findViewById(R.id.progressBar);
        TextView tips = guide.findViewById(R.id.tv_guide_tips);
        // The bar counts steps from 1, not 0. The delta of 0 makes the comparison exact.
        assertEquals(1f, progress.getProgress(), 0f);
        click(guide, R.id.iv_next);
        assertEquals(2f, progress.getProgress(), 0f);
        assertEquals(guide.getString(R.string.guide_tips_2), tips.getText().toString());
        click(guide, R.id.iv_next);
        assertEquals(guide.getString(R.string.guide_tips_3), tips.getText().toString());
        // The third next, on the last step, closes the guide. The returned activity is whatever is
        // on top after click lets the app run for a second.
        Activity top = click(guide, R.id.iv_next);
        assertTrue(guide.isFinishing());
        assertEquals(ColorMainActivity.class, top.getClass());
    }

    @Test
    public void laterRunsSkipTheGuide() {
        Activity guide = launcher.launch();
        assertEquals(GuideActivity.class, guide.getClass());
        // The guide is closed without stepping through it, so only the flag set at opening can
        // explain the skip below.
        launcher.closeScreens();
        // A new AppLauncher stands for a later start of the app, and the settings kept from the
        // first launch still apply.
        Activity top = new com.calvofen.colorvpn.AppLauncher().launch();
        assertEquals(ColorMainActivity.class, top.getClass());
        assertTrue(!ActivityStack.getInstance().containsActivity(GuideActivity.class));
    }
}
