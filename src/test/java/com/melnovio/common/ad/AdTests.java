package com.melnovio.common.ad;

import android.app.Activity;

import com.calvofen.colorvpn.AppLauncher;

import java.lang.reflect.Field;
import java.util.List;

import server.StandInServer;

/** Shared steps of the ad and purchase tests: the stand-in server, the app's start, its end. */
public final class AdTests {
    private AdTests() {
    }

    /**
     * Starts the stand-in server and the app as a user would on a later run (the guide was seen);
     * returns the launcher.
     */
    public static AppLauncher launch() throws Exception {
        StandInServer.start();
        AppLauncher.clearEventBusPoster();
        com.melnovio.common.app.AppSettings.getInstance().saveGuideShown();
        AppLauncher launcher = new AppLauncher();
        current = launcher;
        launcher.launch();
        return launcher;
    }

    private static AppLauncher current;

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The app's end: its screens are closed and its singletons dropped (see AdTestCase). */
    public static void endProcess() throws Exception {
        if (current != null) {
            current.closeScreens();
            current = null;
        }
        // the log files the process had open are closed with it
        com.tordevio.core.log.LogHelper.flushLog();
        forgetSingletons();
    }

    /** Drops the singletons a new process would not have, unregistering them from EventBus. */
    public static void forgetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{AdManager.class, com.melnovio.common.report.ReportManager.class,
                com.melnovio.common.pay.PayManager.class, com.melnovio.common.pay.SubscriptionManager.class,
                ConsentManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    Object old = f.get(null);
                    if (old != null && org.greenrobot.eventbus.EventBus.getDefault().isRegistered(old)) {
                        org.greenrobot.eventbus.EventBus.getDefault().unregister(old);
                    }
                    f.set(null, null);
                }
            }
        }
        Class<?> billing = com.tordevio.billingclient.util.GoogleBillingUtil.class;
        for (Field f : billing.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() != billing) {
                f.setAccessible(true);
                f.set(null, f.getType().isArray() ? java.lang.reflect.Array.newInstance(f.getType().getComponentType(), 0) : null);
            }
        }
        Object util = com.tordevio.billingclient.util.GoogleBillingUtil.getInstance();
        for (Field f : billing.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (List.class.isAssignableFrom(f.getType())) ((List<?>) f.get(util)).clear();
            else if (f.getType() == boolean.class) f.setBoolean(util, false);
            else if (f.getType() == Activity.class) f.set(util, null);
        }
        com.android.billingclient.api.StandInStore.reset();
        // fills a test made and did not use, and an ad left on screen, end with the test
        ((List<?>) field(com.google.android.gms.ads.MobileAds.class, "fills").get(null)).clear();
        field(com.google.android.gms.ads.MobileAds.class, "shown").set(null, null);
    }
}
