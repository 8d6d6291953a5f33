/*
 * Drives the per-app proxy screen, opened from settings, with installed apps added by the test,
 * and checks both its list and what AppSettings keeps once the screen closes. The first test turns
 * the feature on, deselects one app and narrows the list with the search box, then reads the saved
 * choice in three forms. The second shows that a choice stays stored after the feature is turned
 * off, but no longer reaches the VPN's app list.
 */
package com.calvofen.colorvpn.ui;

import static com.calvofen.colorvpn.AppLauncher.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.R;
import com.calvofen.colorvpn.activity.AppProxyActivity;
import com.melnovio.common.app.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.calvofen.colorvpn.AppTestRunner;

/** Per-app proxy: the installed apps are listed, the choice and mode are saved and reach the VPN's app list. */
@RunWith(AppTestRunner.class)
public class AppProxyTest extends UiTest {

    /**
     * The list's contents change after the switch and the search, so callers look it up and read
     * its adapter at the moment they check.
     */
    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recyclerview);
    }

    @Test
    public void installedAppsAreListedAndTheChoiceIsSaved() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.maps", "Maps");
        Activity proxy = click(click(launchToMain(), R.id.setting), R.id.ll_app_proxy);
        assertEquals(AppProxyActivity.class, proxy.getClass());
        // Until the switch is turned on, the app list area stays hidden.
        assertEquals(View.GONE, proxy.findViewById(R.id.ll_app_proxy).getVisibility());
        click(proxy, R.id.iv_proxy_enable);
        assertTrue(AppSettings.getInstance().isProxyAppEnabled());
        assertEquals(View.VISIBLE, proxy.findViewById(R.id.ll_app_proxy).getVisibility());
        // The apps are not counted at once after the switch, so the test waits until both
        // installed apps are in the adapter.
        AppLauncher.waitFor(launcher, () -> list(proxy).getAdapter().getItemCount() == 2, 5000);

        // every app goes through the VPN until its selector is turned off
        View mail = row(list(proxy), "Mail").findViewById(R.id.iv_select);
        assertTrue(mail.isSelected());
        click(mail);
        assertFalse(row(list(proxy), "Mail").findViewById(R.id.iv_select).isSelected());

        // the search narrows the list
        ((EditText) proxy.findViewById(R.id.et_search)).setText("map");
        launcher.settle(300);
        // "map" matches only Maps, leaving one item; the search is cleared afterwards so both apps
        // are listed again before the screen closes.
        assertEquals(1, list(proxy).getAdapter().getItemCount());
        ((EditText) proxy.findViewById(R.id.et_search)).setText("");
        launcher.settle(300);

        proxy.finish();
        launcher.settle(300);
        // The stored set holds the deselected app, not the selected one, and getProxyAppList, as
        // its message says, is the list the VPN leaves out; Maps, still selected, is absent from
        // it.
        assertTrue(AppSettings.getInstance().loadProxyApps().contains("com.example.mail"));
        assertTrue("the VPN leaves the app out", AppSettings.getInstance().getProxyAppList().contains("com.example.mail"));
        assertFalse(AppSettings.getInstance().getProxyAppList().contains("com.example.maps"));
        // In the CSV form the package name is followed by a comma even though it is the only app
        // left out.
        assertTrue(AppSettings.getInstance().getProxyAppsCsv().contains("com.example.mail,"));
    }

    @Test
    public void choiceCountsOnlyWhileTheFeatureIsOn() {
        installApp("com.example.mail", "Mail");
        Activity proxy = click(click(launchToMain(), R.id.setting), R.id.ll_app_proxy);
        click(proxy, R.id.iv_proxy_enable);
        AppLauncher.waitFor(launcher, () -> list(proxy).getAdapter().getItemCount() == 1, 5000);
        click(row(list(proxy), "Mail").findViewById(R.id.iv_select));
        // The second click on the switch turns the feature off again before the screen closes.
        click(proxy, R.id.iv_proxy_enable);
        proxy.finish();
        launcher.settle(300);
        assertFalse(AppSettings.getInstance().isProxyAppEnabled());
        // The stored choice survives turning the feature off, but getProxyAppList no longer
        // includes it.
        assertTrue(AppSettings.getInstance().loadProxyApps().contains("com.example.mail"));
        assertFalse(AppSettings.getInstance().getProxyAppList().contains("com.example.mail"));
    }
}
