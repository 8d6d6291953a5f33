package com.melnovio.common.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.line.entity.RegionList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * App-wide helpers: asset text, search filters, time text, channel and device state, and the
 * start of the main screen.
 */
public class AppUtils {

    /** The asset as UTF-8 text; "" when it can't be read. */
    public static String readAssetText(Context context, String name) {
        try (InputStream is = context.getAssets().open(name)) {
            return new String(StreamUtils.readBytes(is), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.e("readAssetText " + name + " failed: " + e);
            return "";
        }
    }

    /** Drops punctuation, e.g. "U.S.-East" gives "USEast". */
    public static String stripPunctuation(String text) {
        return text == null ? "" : text.replaceAll("\\p{P}", "");
    }

    /** Apps whose title (or package name) contains the pattern, ignoring case. */
    public static List<ThirdAppInfo> filterAppsByPattern(String pattern, List<ThirdAppInfo> apps) {
        Pattern p = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
        List<ThirdAppInfo> result = new ArrayList<>();
        for (ThirdAppInfo app : apps) {
            if (matches(p, app.getAppTitle()) || matches(p, app.getPackageName())) {
                result.add(app);
            }
        }
        return result;
    }

    /** Regions whose name (punctuation ignored) contains the pattern, ignoring case. */
    public static List<RegionList.Region> filterRegionsByPattern(String pattern, List<RegionList.Region> regions) {
        Pattern p = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
        List<RegionList.Region> result = new ArrayList<>();
        for (RegionList.Region region : regions) {
            if (region != null && matches(p, stripPunctuation(region.name))) {
                result.add(region);
            }
        }
        return result;
    }

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).find();
    }

    /** Seconds as "HH:MM:SS", e.g. 3725 gives "01:02:05"; negative counts as 0. */
    public static String formatSecondsToHms(long seconds) {
        long s = Math.max(0L, seconds);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }

    /**
     * The line detect handshake (TcpSocketClient, only when its handshake is switched on): the
     * app's name in GBK. The tree holds no other handshake text.
     */
    public static byte[] encodeToGbkBytes() {
        return String.valueOf(FobApp.flavor).getBytes(java.nio.charset.Charset.forName("GBK"));
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** True for the Google Play channel (the manifest's channel entry). */
    public static boolean isGoogleChannel() {
        return "google".equals(DeviceInfo.getChannel());
    }

    /** The app theme asks for dark status bar icons (android:windowLightStatusBar). */
    public static boolean useLightStatusBar() {
        TypedValue value = new TypedValue();
        return BaseApp.getAppContext2().getTheme().resolveAttribute(android.R.attr.windowLightStatusBar, value, true)
                && value.data != 0;
    }

    public static boolean isDeviceLocked() {
        KeyguardManager km = (KeyguardManager) FobApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /** Opens the main screen; isAdJump tells it a splash ad led there. */
    public static void startMainWithAdJump(Context context, boolean isAdJump) {
        if (context == null) {
            context = FobApp.getAppContext();
        }
        Intent intent = new Intent(context, BaseApp.mainActivityClass);
        intent.putExtra("isAdJump", isAdJump);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
