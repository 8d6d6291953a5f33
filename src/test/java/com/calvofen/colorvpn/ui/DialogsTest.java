/*
 * Checks four pieces of UI: two dialogs, the reward records screen and the privacy screen. All but
 * the privacy test first launch the app to its main screen; the privacy screen is built on its own
 * with Robolectric. The dialogs are created directly on the main activity with a counting
 * listener, so a test can tell the button that calls the listener and closes from the close icon
 * that only closes. The records test writes a row into the app's database before opening the
 * records screen from settings, and the privacy test checks the intent the accept button starts
 * and the flag it saves.
 */
package com.calvofen.colorvpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.RecordingActivity;
import com.calvofen.colorvpn.dialog.CommunityDialog;
import com.calvofen.colorvpn.dialog.ConnSucceedDialog;
import com.calvofen.colorvpn.dialog.RewardRecordDialog;
import com.melnovio.common.activity.PrivacyActivity;
import com.melnovio.common.ad.entity.RewardRecordInfo;
import com.melnovio.common.db.DbMigrator;
import com.tordevio.core.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.calvofen.colorvpn.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The community and connect-success dialogs, the reward records and the privacy screen. */
@RunWith(AppTestRunner.class)
public class DialogsTest extends UiTest {

    @Test
    public void communityDialogJoinsOrCloses() {
        ColorMainActivity main = launchToMain();
        // An AtomicInteger is a counter a lambda may change; the method reference to
        // incrementAndGet serves as the no-argument listener.
        AtomicInteger joined = new AtomicInteger();
        CommunityDialog community = new CommunityDialog(main);
        community.setConfirmListener(joined::incrementAndGet);
        community.show();
        click(community.findViewById(R.id.btn_join));
        assertEquals(1, joined.get());
        assertFalse(community.isShowing());

        CommunityDialog again = new CommunityDialog(main);
        again.show();
        click(again.findViewById(R.id.iv_close));
        assertFalse(again.isShowing());
        // The second dialog has no listener, so this only checks that the close icon dismisses it;
        // the count is still the single join from before.
        assertEquals(1, joined.get());
    }

    @Test
    public void connectSucceedDialogAddsTimeOrCloses() {
        ColorMainActivity main = launchToMain();
        AtomicInteger added = new AtomicInteger();
        ConnSucceedDialog dialog = new ConnSucceedDialog(main);
        dialog.setListener(added::incrementAndGet);
        dialog.show();
        click(dialog.findViewById(R.id.iv_add_time));
        assertEquals(1, added.get());
        // Like the join button, the add-time button both calls the listener and closes the dialog.
        assertFalse(dialog.isShowing());

        ConnSucceedDialog other = new ConnSucceedDialog(main);
        other.show();
        click(other.findViewById(R.id.iv_close));
        assertFalse(other.isShowing());
    }

    @Test
    public void recordsListTheRewardsAndExplainThem() {
        RewardRecordInfo record = new RewardRecordInfo();
        record.setRewardType(1);
        // 150 seconds is expected to show as +2Min below, so the label counts whole minutes: 150 /
        // 60 is 2.5, shown as 2.
        record.setRewardSeconds(150);
        record.setRewardTime(System.currentTimeMillis());
        // A custom data value unique to this run keeps the row apart from any other record in the
        // database.
        record.setCustomData("ui-test-" + System.nanoTime());
        DbMigrator.getInstance().getDao().insert(record);

        Activity records = click(click(launchToMain(), R.id.setting), R.id.ll_recording);
        assertEquals(RecordingActivity.class, records.getClass());
        RecyclerView list = records.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The check is at least one, so rows already in the database don't fail it.
        assertTrue(list.getAdapter().getItemCount() >= 1);
        boolean shown = false;
        // Only the rows laid out as the list's children are searched, so the new record must be
        // among those on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown |= "+2Min".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_reward_seconds)).getText().toString());
        }
        assertTrue(shown);

        assertEquals(View.VISIBLE, records.findViewById(R.id.iv_right).getVisibility());
        click(records, R.id.iv_right);
        // The info icon opens a dialog, taken here as the latest one shown.
        Dialog info = latestDialog();
        assertEquals(RewardRecordDialog.class, info.getClass());
        assertTrue(info.isShowing());
        click(info.findViewById(R.id.btn_confirm));
        assertFalse(info.isShowing());
    }

    @Test
    public void privacyAcceptOpensTheMainScreen() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertTrue(((TextView) privacy.findViewById(R.id.tv_content)).getText().length() > 0);
        // clickForIntent clicks and returns the intent the click starts, so the main screen is
        // checked by the class name it targets.
        Intent main = clickForIntent(privacy.findViewById(R.id.btn_accept));
        assertEquals(ColorMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(privacy.isFinishing());
        // Accepting stores the global flag isShowPrivacyDialog as true; false is the default read
        // when it is unset.
        assertTrue(PrefsUtils.getGlobalValue("isShowPrivacyDialog", false));
    }
}
