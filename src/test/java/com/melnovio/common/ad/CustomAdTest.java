package com.melnovio.common.ad;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.calvofen.colorvpn.AppLauncher;
import com.calvofen.colorvpn.AppTestRunner;
import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.JsonParser;
import com.melnovio.common.R;
import com.melnovio.common.activity.CustomAdActivity;

import com.tordevio.core.activity.ActivityStack;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.ref.WeakReference;

import server.Ads;
import server.StandInServer;

/** A filled native ad of the main placement, shown at a connect, opens the full-screen ad screen. */
@RunWith(AppTestRunner.class)
public class CustomAdTest extends AdTestCase {
    private static final String MAIN_NATIVE_UNIT = "ca-app-pub-0000000000000000/1000000009";

    @Test
    public void mainNativeOpensTheFullScreenAdScreen() throws Exception {
        // The server's config makes the main placement a native ad of type 1 (its layout binds the
        // most views). The first start takes the bundled config and caches the server's; a later
        // start's ad init reads that.
        Ads.serveConfig(JsonParser.parseString("{\"ad_list\": [{\"ad_place\": \"main\", \"ad_source\": [{\"priority\": 1, \"unit_id\": \""
                + MAIN_NATIVE_UNIT + "\", \"type\": \"admob\", \"ad_type\": \"native\", \"ad_config\": {\"is_title_enable\": true, \"is_logo_enable\": true, \"is_callto_enable\": true, \"native_type\": 1}}]}]}").getAsJsonObject());
        try {
            MobileAds.addTestFill(MAIN_NATIVE_UNIT);
            AppLauncher launcher = AdTests.launch();
            ColorMainActivity main = AppLauncher.waitForActivity(launcher, ColorMainActivity.class, 15000);
            AppLauncher.waitFor(launcher, () -> StandInServer.record().stream().anyMatch(r -> r.endsWith("/app/ads")), 15000);
            launcher.settle(500);
            AdManager.getInstance().initAdSdk(false, "", "");
            AppLauncher.waitFor(launcher, () -> MobileAds.loadRequests().contains(MAIN_NATIVE_UNIT), 10000);

            // It opens with the connect's result screen (the test host starts the later-asked first).
            ResultAdTest.connect(launcher, main, top -> ActivityStack.getInstance().containsActivity(CustomAdActivity.class));
            Activity screen = ActivityStack.getInstance().getActivities().stream().map(WeakReference::get)
                    .filter(a -> a instanceof CustomAdActivity).findFirst().get();
            FrameLayout ad = screen.findViewById(R.id.fl_splash);
            assertTrue(ad.getChildCount() == 1 && ad.getChildAt(0) instanceof NativeAdView);
        } finally {
            Ads.serveConfig(null);
        }
    }
}
