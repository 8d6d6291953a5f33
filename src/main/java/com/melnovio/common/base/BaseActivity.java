/*
 * Tracks visibility through onStart and onStop, keeps at most one loading dialog, and cleans
 * everything up in onDestroy. The HandlerProvider methods expose the activity itself and its
 * main-looper handler. getLifecycle comes from AppCompatActivity, since it is not declared here.
 */
package com.melnovio.common.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.util.status.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the app's screens: window style, a loading dialog, a main-thread handler and EventBus
 * registration for screens that declare @Subscribe methods. Subclasses set their own content.
 */
public abstract class BaseActivity extends AppCompatActivity implements HandlerProvider {
    /**
     * Tied to the main looper, so tasks from postDelayed run on the UI thread whichever thread
     * posts them.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private MaterialDialog loadingDialog;
    /**
     * True from onStart until onStop.
     */
    private boolean visible;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set. It therefore runs
        // here, before subclasses set their content.
        if (!shouldShowTitle()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        StatusBarUtils.applyWindowOptions(getWindow(), isLightStatusBar());
        try {
            // register throws for a class without any @Subscribe method, and the catch absorbs
            // exactly that case.
            EventBus.getDefault().register(this);
        } catch (EventBusException noSubscriberMethods) {
            // Screens without @Subscribe methods stay unregistered.
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        onVisibilityChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        onVisibilityChanged();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed first so it is not left attached to a destroyed window.
        dismissDialog();
        // Passing null removes every pending task and message, so nothing posted through
        // postDelayed runs after destruction.
        handler.removeCallbacksAndMessages(null);
        // This also runs for screens the catch in onCreate left unregistered.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    protected boolean shouldShowTitle() {
        return true;
    }

    /** Dark status bar icons, for a light status bar. */
    protected boolean isLightStatusBar() {
        return true;
    }

    /** Called when the screen becomes visible or hidden; see isActive. */
    protected void onVisibilityChanged() {
    }

    /** Visible and not finishing. */
    public boolean isActive() {
        // Also false from the moment finish() is called, even while the screen is still drawn.
        return visible && !isFinishing();
    }

    public void showDialog(String message, boolean cancelable) {
        // Any earlier dialog is closed first. On a finishing activity nothing new is shown, and
        // the field stays null.
        dismissDialog();
        if (isFinishing()) {
            return;
        }
        loadingDialog = new MaterialDialog.Builder(this)
                .content(message)
                .progress(true, 0)
                .cancelable(cancelable)
                .show();
    }

    public void showDialogRes(@StringRes int message, boolean cancelable) {
        showDialog(getString(message), cancelable);
    }

    public void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog had already been closed, for example after a cancel, so a
        // stale reference is never dismissed later.
        loadingDialog = null;
    }

    @Override
    public LifecycleOwner getOwner() {
        // The activity is its own lifecycle owner.
        return this;
    }

    @Override
    public boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}
