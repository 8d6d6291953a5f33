package com.calvofen.colorvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.calvofen.colorvpn.activity.ColorSplashActivity;
import com.melnovio.common.connect.host.ShadowServiceHost;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import account.SessionManager;
import server.StandInServer;

/**
 * Launches the app as the launcher would (ColorApp, then the launcher activity) and plays the part of
 * the system for what follows: each activity that the app starts is created and resumed in turn (the
 * one below is paused and stopped), and each that finishes is destroyed and the one below resumed.
 */
public class AppLauncher {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** A fresh install with the stand-in server running: no preferences, logged out, no VPN consent given. */
    public static void freshInstall() throws Exception {
        StandInServer.start();
        PrefsUtils.clearAll(RuntimeEnvironment.getApplication());
        // the session object outlives a test
        SessionManager.getInstance().clearUserInfo();
        ShadowVpnService.reset();
    }

    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ColorSplashActivity.class);
        controllers.add(Robolectric.buildActivity(ColorSplashActivity.class, intent).setup());
        return settle(5000);
    }

    /** Runs the main looper for the given time, starting the activities the app asks for; returns the top one. */
    @SuppressWarnings("unchecked")
    public Activity settle(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        long step = 100;
        for (long t = 0; t <= millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) continue;
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    // as the system does: the screen underneath is paused, the new one comes up, then
                    // the one underneath is stopped
                    ActivityController<? extends Activity> below = topController();
                    if (below != null && stateOf(below) == Lifecycle.State.RESUMED) below.pause();
                    controllers.add(Robolectric.buildActivity(cls, next).setup());
                    if (below != null && stateOf(below).isAtLeast(Lifecycle.State.STARTED)) below.stop();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            endFinished();
        }
        return top();
    }

    /**
     * Screens that finished are paused, the one that comes to the top is resumed, then the finished
     * ones are stopped and destroyed (the system's order, so the app never looks sent to the back).
     */
    private void endFinished() {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> c : controllers) {
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                finished.add(c);
                if (stateOf(c) == Lifecycle.State.RESUMED) c.pause();
            }
        }
        if (finished.isEmpty()) return;
        ActivityController<? extends Activity> top = topController();
        if (top != null && stateOf(top) == Lifecycle.State.CREATED) top.restart();
        if (top != null && stateOf(top) == Lifecycle.State.STARTED) top.resume();
        for (ActivityController<? extends Activity> c : finished) {
            if (stateOf(c).isAtLeast(Lifecycle.State.STARTED)) c.stop();
            c.destroy();
        }
    }

    private static Lifecycle.State stateOf(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        return a instanceof LifecycleOwner ? ((LifecycleOwner) a).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
    }

    private ActivityController<? extends Activity> topController() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return controllers.get(i);
        }
        return null;
    }

    /** The app's screens are closed (the end of a test). */
    public void closeScreens() {
        ActivityStack.getInstance().finishAll();
        settle(200);
    }

    /** The user leaves the app from the top screen (Home) and comes back to it later. */
    public Activity leaveAndReturn() {
        ActivityController<? extends Activity> top = topController();
        top.pause().stop();
        settle(500);
        top.restart(); // restart also starts it (API 29+)
        if (stateOf(top) == Lifecycle.State.CREATED) top.start();
        top.resume();
        return settle(500);
    }

    /**
     * While set, each wait step draws the top screen as the system draws a frame. The big button's
     * ripple starts on its first frame; the app's state change then ends it (clearAnimation), which
     * is when the result screens open. One frame a step, so the main looper still goes idle.
     */
    public boolean drawFrames;

    /**
     * Runs the app until the condition holds: the main looper (where results and EventBus arrive), the
     * services it asked for and, given a launcher, the screens it starts; fails after millis with the
     * requests served and the screen. Without a launcher the screens the app starts are left queued.
     */
    public static void waitFor(AppLauncher launcher, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms; requests: " + StandInServer.record()
                        + (launcher == null || launcher.top() == null ? "" : "\nscreen:\n" + describe(launcher.top())));
            }
            if (launcher == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                launcher.settle(100);
            }
            ShadowServiceHost.pump();
            if (launcher != null && launcher.drawFrames) launcher.drawFrame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until its start has signed the device in. */
    public void waitForSignIn(long millis) {
        waitFor(this, () -> SessionManager.getInstance().getUserId() != 0, millis);
    }

    /** The top screen once it is of the given class. */
    public static <T extends Activity> T waitForActivity(AppLauncher launcher, Class<T> cls, long millis) {
        waitFor(launcher, () -> cls.isInstance(launcher.top()), millis);
        return cls.cast(launcher.top());
    }

    /**
     * The system's VPN consent dialog the app opened from this screen (request code 10), answered by
     * the user; the screens started for other results are passed over.
     */
    public void answerVpnConsent(Activity screen, boolean allow) {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        waitFor(this, () -> {
            ShadowActivity.IntentForResult r;
            while (consent[0] == null && (r = shadow.getNextStartedActivityForResult()) != null) {
                if (r.requestCode == 10) consent[0] = r;
            }
            return consent[0] != null;
        }, 20000);
        if (allow) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadow.receiveResult(consent[0].intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /**
     * Robolectric empties the main looper between tests: an EventBus main-thread delivery queued
     * then leaves the bus's poster marked active, so it would queue no other. The mark is cleared.
     */
    public static void clearEventBusPoster() {
        Object poster = ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster");
        synchronized (poster) {
            ReflectionHelpers.setField(poster, "handlerActive", false);
        }
    }

    /**
     * The user presses the main screen's big round connect button. Its ripple is an endless view
     * animation, which Robolectric would play frame after frame without ever letting the main looper
     * go idle, so frames are not played from here on (Choreographer paused): a test that needs
     * them draws them (drawFrame).
     */
    public static void pressConnect(Activity main) {
        ShadowChoreographer.setPaused(true);
        ((View) ReflectionHelpers.getField(main.findViewById(R.id.conn_state_view), "connImage")).performClick();
    }

    private Bitmap frame;

    /** Draws the top screen as the system draws a frame (view animations step on frames). */
    public void drawFrame() {
        View root = top().getWindow().getDecorView();
        if (frame == null) frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    public Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The shown TextView with this text under root, or null. */
    public static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view that takes the taps on the shown text under root (a list's row), or null. */
    public static View row(View root, String text) {
        View v = text(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** The visible view tree with its texts, one view a line. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), 0, sb);
        return sb.toString();
    }

    private static void describe(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // an id made at run time
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), depth + 1, sb);
        }
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
