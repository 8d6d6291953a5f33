/*
 * Process-wide singleton that tracks activities as weak references in creation order, plus the
 * resumed activity and a count of started ones. FobApp's lifecycle callbacks feed it. Because only
 * weak references are held, the stack never keeps an activity alive, and entries may be cleared.
 * Class lookups skip entries that are cleared or finishing. getCurrentContext prefers the resumed
 * activity, then the newest entry, then the application context.
 */
package com.tordevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {

    /**
     * Oldest first; push appends, so the last index is the most recent activity.
     */
    private List<WeakReference<Activity>> activities = new ArrayList<>();
    private WeakReference<Activity> resumedRef;
    private int startedCount = 0;

    /**
     * Matches the exact class, not subclasses, and returns the oldest live match. The index counts
     * cleared entries too, so it is a raw list position, or -1 when there is none.
     */
    public int indexOfActivity(Class cls) {
        for (int i = 0; i < activities.size(); i++) {
            WeakReference<Activity> activityRef = activities.get(i);
            if (isAlive(activityRef) && activityRef.get().getClass().equals(cls)) {
                return i;
            }
        }
        return -1;
    }

    public Context findActivityByClass(Class cls) {
        for (WeakReference<Activity> activityRef : activities) {
            if (isAlive(activityRef) && activityRef.get().getClass().equals(cls)) {
                return activityRef.get();
            }
        }
        return null;
    }

    /**
     * Moves an already-tracked activity to the end instead of duplicating it: [A, B] followed by
     * push(A) gives [B, A].
     */
    public void push(Activity activity) {
        if (activity == null) {
            return;
        }

        Iterator<WeakReference<Activity>> localIterator = activities.iterator();
        while (localIterator.hasNext()) {
            WeakReference<Activity> activityRef = localIterator.next();
            Activity a = activityRef.get();
            if (a != null && a == activity) {
                // Removing through the list rather than the iterator is only safe because the loop
                // breaks at once. Advancing the iterator afterwards would throw
                // ConcurrentModificationException.
                activities.remove(activityRef);
                break;
            }
        }

        activities.add(new WeakReference<>(activity));
    }

    /**
     * The newest entry is used even if it is finishing; only a cleared reference or an empty list
     * falls through to the application context.
     */
    public Context getCurrentContext() {
        Context currentContext;
        if (isAlive(resumedRef)) {
            currentContext = resumedRef.get();
        } else {
            if (activities.size() > 0) {
                currentContext = activities.get(activities.size() - 1).get();
            } else {
                currentContext = null;
            }
            if (currentContext == null) {
                currentContext = FobApp.getAppContext();
            }
        }
        return currentContext;
    }

    public int countActivities(Class cls) {
        int count = 0;
        for (WeakReference<Activity> activityRef : activities) {
            if (isAlive(activityRef) && activityRef.get().getClass().equals(cls)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the raw second-to-last entry, which may be null if cleared or a finishing activity.
     * size() counts dead entries too.
     */
    public Activity getPreviousActivity() {
        if (size() < 2) return null;
        return activities.get(activities.size() - 2).get();
    }

    /**
     * Finishes the given activity and every newer entry that the filter matches; older entries are
     * untouched. With [A, B, C], activity B and a filter matching all, B and C finish. If the
     * activity is not tracked, nothing finishes.
     */
    public void finishActivitiesAbove(ActivityFilter filter, Activity activity) {
        if (filter == null) {
            return;
        }
        boolean below = false;
        for (int i = 0; i < activities.size(); i++) {
            Activity instance = activities.get(i).get();
            if (instance == null) {
                continue;
            }

            if (instance == activity) {
                below = true;
            }
            if (below && filter.matches(instance)) {
                instance.finish();
            }
        }
    }

    /**
     * A pause of any activity other than the recorded one leaves the resumed reference as it is.
     */
    public void removeResumed(Activity activity) {
        if (resumedRef != null && resumedRef.get() == activity) {
            resumedRef.clear();
            resumedRef = null;
        }
    }

    /**
     * Finishes live entries and then empties the list; resumedRef and startedCount are left
     * unchanged.
     */
    public void finishAll() {
        for (WeakReference<Activity> activityRef : activities) {
            if (isAlive(activityRef)) {
                activityRef.get().finish();
            }
        }
        activities.clear();
    }

    public static abstract class ActivityFilter {
        public abstract boolean matches(Activity activity);
    }

    /**
     * Floors at zero so an unmatched stop cannot make the count negative.
     */
    public void decrementStarted() {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    public int getStartedCount() {
        return startedCount;
    }

    public boolean containsActivity(Class cls) {
        for (WeakReference<Activity> activityRef : activities) {
            if (isAlive(activityRef) && activityRef.get().getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every entry holding this instance, and purges all cleared references during the same
     * scan.
     */
    public void remove(Activity activity) {
        if (activity == null) {
            return;
        }

        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity a = iterator.next().get();
            if (a == null || a == activity) {
                iterator.remove();
            }
        }
    }

    /**
     * Compares fully qualified names. When the current context has fallen back to the application,
     * its class is the one compared.
     */
    public boolean isCurrentActivity(Class cls) {
        Context currentActivity = getCurrentContext();
        if (currentActivity != null) {
            String currentName = currentActivity.getClass().getName();
            LogUtils.i(this, "currentActivity name = " + currentName + ", cls.getName = " + cls.getName());
            return currentName.equals(cls.getName());
        }
        return false;
    }

    /**
     * The filter must be non-null, since it is called without a check. finish() does not remove
     * entries; removal happens later via the destroyed callback.
     */
    public void finishMatching(ActivityFilter filter) {
        LogUtils.i(this, "finishAllActivity");
        for (WeakReference<Activity> activityRef : activities) {
            if (isAlive(activityRef)) {
                if (filter.matches(activityRef.get())) {
                    activityRef.get().finish();
                }
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and the JVM makes class
     * initialization thread-safe.
     */
    private static class InstanceHolder {
        private static final ActivityStack INSTANCE = new ActivityStack();
    }

    public static ActivityStack getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Whether the reference still holds an activity that is not finishing.
     */
    private boolean isAlive(WeakReference<Activity> activityRef) {
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
    }

    public int size() {
        return activities.size();
    }

    /**
     * Returns the live internal list, so caller changes alter the stack.
     */
    public List<WeakReference<Activity>> getActivities() {
        return activities;
    }

    /**
     * Replaces the recorded activity unconditionally, including with null.
     */
    public void setResumed(Activity activity) {
        resumedRef = new WeakReference<>(activity);
    }

    @Nullable
    public Activity getResumedActivity() {
        return resumedRef == null ? null : resumedRef.get();
    }

    public void incrementStarted() {
        startedCount++;
    }


    /**
     * Unlike isAlive, this also checks isDestroyed, which needs API 17.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }
}
