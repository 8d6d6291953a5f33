/*
 * Opens the feedback dialog from the main screen's feedback button and drives it through its text
 * box, mail box and submit button. Sent feedback is looked for in the server's list of received
 * feedback by its exact content, so each sent text is made unique with System.nanoTime. Refused
 * input is checked through the latest toast, and by the server's count staying the same while the
 * dialog stays open.
 */
package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.dialog.ColorFeedbackDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Feedback from the main screen: sent to the server; an empty text or a malformed e-mail is refused. */
@RunWith(AppTestRunner.class)
public class FeedbackTest extends UiTest {

    private DialogFragment openFeedback(ColorMainActivity main) {
        click(main, R.id.iv_feedback);
        // The dialog is a fragment found by its tag "feedback"; its own Dialog is then checked to
        // be on screen.
        DialogFragment dialog = (DialogFragment) dialogFragment(main, "feedback");
        assertNotNull(dialog);
        assertEquals(ColorFeedbackDialog.class, dialog.getClass());
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private void submit(DialogFragment dialog, String text, String mail) {
        // The fields belong to the fragment's view, not to the activity's.
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.et_feedback)).setText(text);
        ((EditText) view.findViewById(R.id.et_mail)).setText(mail);
        click(view.findViewById(R.id.btn_submit));
    }

    /**
     * Goes through every feedback the server holds and compares the content field exactly, so text
     * sent by another test never matches.
     */
    private static boolean received(String text) {
        List<JsonObject> all = server.Notices.feedbacks();
        for (JsonObject f : all) {
            if (text.equals(f.get("content").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void feedbackIsSentAndTheDialogCloses() {
        ColorMainActivity main = launchToMain();
        DialogFragment dialog = openFeedback(main);
        String text = "Lines are slow in the evening " + System.nanoTime();
        submit(dialog, text, "user@example.com");
        AppLauncher.waitFor(launcher, () -> received(text), 5000);
        // getDialog may return null once the fragment is dismissed, so both null and a hidden
        // dialog count as closed.
        AppLauncher.waitFor(launcher, () -> dialog.getDialog() == null || !dialog.getDialog().isShowing(), 2000);
        // Once dismissed, the fragment is no longer added to the activity.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void emptyFeedbackIsRefused() {
        DialogFragment dialog = openFeedback(launchToMain());
        // The count taken before submitting is compared again after a second of settling, which
        // gives any request time to arrive.
        int before = server.Notices.feedbacks().size();
        // Text made only of spaces is expected to be refused as empty.
        submit(dialog, "   ", "user@example.com");
        assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
        launcher.settle(1000);
        assertEquals(before, server.Notices.feedbacks().size());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void malformedMailIsRefused() {
        DialogFragment dialog = openFeedback(launchToMain());
        int before = server.Notices.feedbacks().size();
        // The text is valid, so only the mail address can cause the refusal checked below.
        submit(dialog, "It does not connect", "not-an-address");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        launcher.settle(1000);
        assertEquals(before, server.Notices.feedbacks().size());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void closeDismissesWithoutSending() {
        DialogFragment dialog = openFeedback(launchToMain());
        int before = server.Notices.feedbacks().size();
        click(dialog.getView().findViewById(R.id.iv_close));
        // Close removes the fragment right after the click, with no waiting.
        assertFalse(dialog.isAdded());
        assertEquals(before, server.Notices.feedbacks().size());
    }
}
