/*
 * Sets up the app once per process and tracks whether it is in the foreground by counting started
 * activities. onCreate first stores the static instance, then runs locale and store setup, the
 * subclass dependencies, the app component, the VPN services and the bootstrap, all told whether
 * this is the main process. Only the main process runs initLibraries, which registers the
 * lifecycle callbacks, and then the database migration. In those callbacks, a count rising from 0
 * may launch the splash activity over a dimming overlay and posts BackToApp; a count falling to 0
 * posts LeaveApp and starts preloading.
 */
package com.melnovio.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ActivityRecorder;
import app.data.CounterSource;
import app.executor.ExecutorUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dralarex.shadowsocks.utils.StoreUtils;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.manager.boot.AppBootstrap;
import com.melnovio.common.manager.PreloadManager;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.init.AnalyticsInitializer;
import com.melnovio.common.init.LocaleHelper;
import com.melnovio.common.init.SdkInitializer;
import com.melnovio.common.config.AppEvents;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.view.PlainImageView;
import com.melnovio.common.db.DbMigrator;
import com.melnovio.common.openad.AppOpenAdManager;
import com.melnovio.common.analytics.AnalyticsProvider;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the component, language, config and channel through the abstract hooks; the
 * static accessors below reach those hooks through the single stored instance.
 */
public abstract class BaseApp extends FobApp {

    /**
     * Assigned at the start of onCreate; a static accessor called before that calls a method on
     * null and throws NullPointerException.
     */
    private static BaseApp instance;
    private static CounterSource appComponent;
    /**
     * Rises in onActivityStarted and falls in onActivityStopped, so 0 means no activity is
     * visible. Example: A starts (1), B starts (2), A stops (1) posts nothing; B stops (0) posts
     * LeaveApp.
     */
    private int startedActivityCount = 0;//统计已启动的Acitvity数量
    /**
     * Activities that got the overlay, so removeBackgroundView only searches their decor views.
     */
    private List<Activity> backgroundViewActivities = new LinkedList<>();

    /**
     * Checked on the activity stack to decide whether the splash ad may be shown.
     */
    public static Class<?> mainActivityClass;
    /**
     * Target of the Intent built in startSplashActivity.
     */
    public static Class<?> splashActivityClass;

    static {
        LogHelper.setEnabled(false);
    }

    /**
     * 为Activity添加一个虚像
     */
    private void addBackgroundView(@NonNull Activity activity) {
        // Only BaseActivity instances get the overlay; others are not recorded, so removal ignores
        // them.
        if (activity instanceof BaseActivity) {

            LogUtils.i("add bg view");

            ImageView backgroundView = new PlainImageView(activity);
            backgroundView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            backgroundView.setBackgroundResource(R.drawable.alpha_black_bg);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            // Added last, so it draws over the existing decor content and dims the activity while
            // the splash activity opens on top.
            decorView.addView(backgroundView);

            backgroundViewActivities.add(activity);
        }
    }

    /**
     * Called only on the 0-to-1 start. The splash opens only when the main activity is on the
     * stack, splash ads are enabled, an ad is ready and none was shown recently; otherwise, if no
     * ad is loading, the result of canShowSplashAd with 10 is only logged.
     */
    private void showSplashIfNeeded(@NonNull Activity activity) {
        if (ActivityStack.getInstance().containsActivity(mainActivityClass)
                && AdController.getInstance().isSplashAdEnabled()) {
            if (AdController.getInstance().isSplashAdReady()
                    && ! AdController.getInstance().hasShownSplashRecently()) {
                addBackgroundView(activity);

                LogUtils.i("start splash to show ad");
                startSplashActivity(activity);
            } else if (! AdController.getInstance().isSplashAdLoading()) {
                LogUtils.i("in 10s , show splash ad is  => " + AdController.getInstance().canShowSplashAd(activity, 10));
            }
        }
    }

    /**
     * 移除在Activity取的的虚像
     */
    private void removeBackgroundView(@NonNull Activity activity) {

        if (backgroundViewActivities != null
                && backgroundViewActivities.contains(activity)) {
            ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
            int childCount = contentView.getChildCount();

            LogUtils.i("remove bg view size = " + childCount);

            //如果>1说明有虚像
            if (childCount > 1) {

                // The bound is the count read before any removal. The activity leaves the list
                // only when a PlainImageView is found; if none is found, it stays in the list.
                for (int i = 0; i < childCount; i++) {
                    View childAt = contentView.getChildAt(i);
                    if (childAt instanceof PlainImageView) {
                        LogUtils.i("remove bg!!! ");
                        contentView.removeView(childAt);
                        backgroundViewActivities.remove(activity);
                    }
                }
            }
        }
    }

    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // Every created activity is recorded, whether or not the app is in the foreground.
            ActivityRecorder.record(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // A count of 0 before this start marks the return from background. The splash check
            // runs before the background flag is cleared and BackToApp is posted.
            if (startedActivityCount == 0) {
                showSplashIfNeeded(activity);
                AppSettings.getInstance().setInBackground(false);
                LogUtils.i("back to app");
                EventBus.getDefault().post(new AppEvents.BackToApp());
                AppOpenAdManager.getInstance().onAppForeground();
            }

            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

            //移除虚像
            removeBackgroundView(activity);

            // Decremented before the check, so only the last stopping activity triggers the leave
            // steps.
            startedActivityCount--;
            if (startedActivityCount == 0) {
                AppSettings.getInstance().setInBackground(true);
                AdController.getInstance().onAppLeave();
                AppOpenAdManager.getInstance().onAppBackground();
                LogUtils.i("leave app");
                EventBus.getDefault().post(new AppEvents.LeaveApp());
                // Preloading is triggered each time the app leaves the foreground.
                PreloadManager.getInstance().preload();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    };

    /**
     * Returns the component created in onCreate; before that it is still null despite the
     * annotation.
     */
    @NonNull
    public static CounterSource getAppComponent() {
        return appComponent;
    }

    private void startSplashActivity(Activity activity) {
        activity.startActivity(new Intent(activity, splashActivityClass));
        // Applies scale_in to the splash activity and alpha_out to the one it covers.
        activity.overridePendingTransition(R.anim.scale_in, R.anim.alpha_out);
    }

    /**
     * Each of these accessors calls a subclass hook and passes the application itself as the
     * Context.
     */
    public static String readConfigText() throws IOException {
        return instance.onLoadConfig(instance);
    }

    public static InputStream openConfigStream() throws IOException {
        return instance.onInitConfig(instance);
    }

    public static String getChannelName() {
        return instance.onLoadChannel(instance);
    }

    public static Context getAppContext2() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before initAppDependencies and the app component so they can use the static accessors.
        instance = this;

        LocaleHelper.setLocale(getLanguage(), "en");
        StoreUtils.init(this);

        initAppDependencies();

        // Read once and passed to the component, the VPN manager and the bootstrap, so all three
        // see the same process role.
        final boolean isMainProcess = isMainProcess();

        appComponent = createAppComponent();
        appComponent.initialize(this, isMainProcess);
        // Every process installs the engines' start hooks (the Clash service's free-time clock);
        // only the main process also binds the Clash remote.
        VpnManager.getInstance().updateServices(this, isMainProcess);
        AppBootstrap.getInstance().start(this, isMainProcess);

        // For Android P and later
        if (Build.VERSION.SDK_INT >= 28) {
            // From Android P, each process that uses WebView needs its own data directory.
            // Non-main processes get their process name as a suffix. The call throws if WebView is
            // already in use in this process, so failures are caught and printed.
            String processName = Application.getProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        // Libraries and migration run only in the main process, so the lifecycle callbacks and
        // foreground tracking exist only there.
        if (isMainProcess()) {
            initLibraries();

            DbMigrator.getInstance().migrate();
        }
    }

    protected void initLibraries() {
        SdkInitializer.init(this);
        AnalyticsInitializer.init(this);

        // Registered before the background task starts, so the start counter does not depend on
        // that task.
        registerLifecycleCallbacks();

        // Deferred SDK setup and AppStarter run off the main thread, in that order.
        ExecutorUtils.getBackgroundDispatcher().execute2(() -> {
            SdkInitializer.initDeferred();
            AppStarter.getInstance().start(getAppContext());
        });

        // A failure here is only logged, so it does not stop the rest of startup.
        try {
            FirebaseCrashlytics.getInstance()
                    .setCrashlyticsCollectionEnabled(true);
        } catch (Exception e) {
            LogUtils.w("setCrashlyticsCollectionEnabled Exception => " + e);
        }

        // Turns off Picasso's debug indicators on loaded images.
        Picasso.get().setIndicatorsEnabled(false);
    }

    protected abstract void initAppDependencies();

    /**
     * Must not return null, because initialize is called on the result right away.
     */
    protected abstract @NonNull CounterSource createAppComponent();

    protected abstract String getLanguage();

    protected abstract String onLoadConfig(Context context) throws IOException;

    protected abstract InputStream onInitConfig(Context context) throws IOException;

    protected abstract String onLoadChannel(Context context);

    /**
     * The analytics provider BaseReferrerTracker uses; null picks its default.
     */
    @Nullable
    public AnalyticsProvider createAnalyticsTracker() {
        // Returning null makes BaseReferrerTracker use its default provider.
        return null;
    }

    protected void registerLifecycleCallbacks() {
        // Unregistering first keeps a repeated call from registering the same callbacks twice. A
        // second registration would run each callback twice per event and double-count started
        // activities.
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }
}
