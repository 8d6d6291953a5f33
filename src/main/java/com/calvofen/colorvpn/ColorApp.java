/*
 * Adapts the shared BaseApp startup to this app. It sets the line mode, starts the ad SDK and
 * consent manager, and supplies the counter component. It also registers the main and splash
 * activity classes with the VPN lifecycle and provides configuration read from bundled assets. Two
 * of those assets are AES-decrypted with one preset key.
 */
package com.calvofen.colorvpn;

import android.content.Context;

import androidx.annotation.NonNull;

import account.SessionManager;
import app.data.CounterSource;

import com.calvofen.colorvpn.activity.ColorMainActivity;
import com.calvofen.colorvpn.activity.ColorSplashActivity;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.DisplayUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.FeatureFlags;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.ConsentManager;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.utils.AesCipher;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.StreamUtils;

import org.shadowvpn.shadowvpn.ShadowVpnConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ColorApp extends BaseApp {

    @Override
    protected void initLibraries() {
        super.initLibraries();
        LineManager.setMode(2);
        // The ad SDK is told whether the session's user has expired at startup, and its config is
        // marked as loaded straight after.
        AdManager.getInstance().initAdSdk(SessionManager.getInstance().isUserExpiredNow(),
                "", "", "YOUR_AD_APP_KEY", "YOUR_AD_APP_SECRET");
        AdManager.getInstance().setConfigLoaded(true);
        ConsentManager.getInstance().initialize(this);
    }

    @NonNull
    @Override
    protected CounterSource createAppComponent() {
        // Returns this package's own VpnManager singleton, so the name is written out in full. The
        // imported VpnManager is the common library's class.
        return com.calvofen.colorvpn.VpnManager.getInstance();
    }

    @Override
    protected void initAppDependencies() {
        // All three class fields are set before registerLifecycle, which receives the inherited
        // fields just assigned.
        ShadowVpnConfig.mainActivityClass = ColorMainActivity.class;
        mainActivityClass = ColorMainActivity.class;
        splashActivityClass = ColorSplashActivity.class;
        VpnManager.getInstance().registerLifecycle(this, mainActivityClass, splashActivityClass);
    }

    @Override
    protected InputStream onInitConfig(Context base) throws IOException {
        // try-with-resources reads the asset fully and then closes it. The decrypted bytes are
        // wrapped in memory, so the returned stream stays readable after the asset stream is
        // closed.
        try (InputStream is = base.getAssets().open("config.txt")) {
            return new ByteArrayInputStream(AesCipher.decrypt(presetKey(), StreamUtils.readBytes(is)));
        }
    }

    @Override
    protected String onLoadConfig(Context base) throws IOException {
        try (InputStream is = base.getAssets().open("preset.dat")) {
            byte[] data = StreamUtils.readBytes(is);
            // The decrypted bytes are decoded as UTF-8 text.
            return new String(AesCipher.decrypt(presetKey(), data), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected String onLoadChannel(Context base) {
        return AppUtils.readAssetText(base, "local_gg_config.json");
    }

    @Override
    protected String getFlavor() {
        return DisplayUtils.getStringById(R.string.app_name);
    }

    @Override
    protected String getChannel() {
        return DeviceInfo.getPackageName2();
    }

    @Override
    protected String getLanguage() {
        // Returns "svpn-beta" when the VPN feature flag is off and "svpn" otherwise.
        return !FeatureFlags.isVpnEnabled() ? "svpn-beta" : "svpn";
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Key used to decrypt the bundled asset files
    private String presetKey() {
        return "YOUR_16_BYTE_KEY";
    }
}
