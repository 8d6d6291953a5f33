/*
 * Lists installed applications as ThirdAppInfo entries holding a package name, a display label
 * and, optionally, an icon. Most entry points obtain a PackageManager and the installed package
 * list through getPackageManager and queryInstalledPackages. They then pass both to
 * collectThirdAppInfos, which drops system apps other than a few browsers, the app itself and any
 * caller exclusions. getThirdAppsExcluding runs its own loop with a looser filter. loadAppIcon
 * fills in the icon later for entries fetched without one.
 */
package com.melnovio.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.entity.ThirdAppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThirdAppQuery {

    /**
     * Each package is handled in its own try, so a failing package is skipped instead of ending
     * the scan; a null or empty package list gives an empty result.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static List<ThirdAppInfo> collectThirdAppInfos(
            Context context,
            PackageManager packageManager,
            List<PackageInfo> installedPackages,
            List<String> excludePkgNames,
            boolean loadAppIcon
    ) {
        List<ThirdAppInfo> thirdAppInfos = new ArrayList<>();
        String selfPkgName = context.getPackageName();
        if (selfPkgName == null) {
            // The empty fallback keeps the exclusion set usable when no package name is available.
            selfPkgName = "";
        }

        if (installedPackages == null || installedPackages.isEmpty()) {
            return thirdAppInfos;
        }

        Set<String> excludedSet = new HashSet<>();
        excludedSet.add(selfPkgName);
        if (excludePkgNames != null) {
            excludedSet.addAll(excludePkgNames);
        }

        for (PackageInfo packageInfo : installedPackages) {
            try {
                // A system app is kept only if isBrowserPackage recognizes it.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !isBrowserPackage(packageInfo.packageName)) {
                    continue;
                }
                // Exclusion is an exact name match through the HashSet.
                if (excludedSet.contains(packageInfo.packageName)) {
                    continue;
                }

                ThirdAppInfo appInfo = new ThirdAppInfo();
                appInfo.setPackageName(packageInfo.packageName);
                // applicationInfo.name is only a fallback title; the loaded label overwrites it
                // when one exists.
                appInfo.setAppTitle(packageInfo.applicationInfo.name);
                try {
                    CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
                    if (label != null) {
                        appInfo.setAppTitle(label.toString());
                    }
                } catch (Exception ignored) {
                    // An app whose label cannot be loaded is left out entirely.
                    continue;
                }

                Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                // Apps without an icon are dropped even when loadAppIcon is false; the drawable is
                // attached to the entry only when it is true.
                if (icon != null) {
                    if (loadAppIcon) {
                        appInfo.setImage(icon);
                    }
                    thirdAppInfos.add(appInfo);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return thirdAppInfos;
    }

    /**
     * Looks the package up again by name and returns false when it is no longer installed; any
     * other exception reaches the caller.
     */
    public static boolean loadAppIcon(PackageManager packageManager, ThirdAppInfo thirdAppInfo) {
        try {
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(thirdAppInfo.getPackageName(), 0).applicationInfo;
            thirdAppInfo.setImage(applicationInfo.loadIcon(packageManager));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Query third-party apps from installed packages.
     *
     * @param context         context
     * @param excludePkgNames extra packages to be excluded, can be null
     * @param loadAppIcon     whether to load icon Drawable immediately
     * @return list of third-party apps
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static List<ThirdAppInfo> getThirdAppsWithFilter(Context context, List<String> excludePkgNames, boolean loadAppIcon) {
        // If no PackageManager is available, queryInstalledPackages returns null and
        // collectThirdAppInfos returns an empty list.
        PackageManager packageManager = getPackageManager(context);
        List<PackageInfo> installedPackages = queryInstalledPackages(packageManager);
        return collectThirdAppInfos(context, packageManager, installedPackages, excludePkgNames, loadAppIcon);
    }

    /**
     * Applies only the self-package exclusion and the system-app rule to a list the caller has
     * already fetched.
     */
    public static List<ThirdAppInfo> getThirdAppsFromPackages(Context context, List<PackageInfo> installedPackages, boolean loadAppIcon) {
        PackageManager packageManager = getPackageManager(context);
        if (packageManager == null) {
            return new ArrayList<>();
        }
        return collectThirdAppInfos(context, packageManager, installedPackages, null, loadAppIcon);
    }

    public static List<ThirdAppInfo> getAllThirdApps(Context context) {
        // Passing "" turns off the extra exclusion, so only the app's own package is left out.
        return getThirdAppsExcluding(context, "");
    }

    /**
     * Returns null, not an empty list, when the manager is null or the query throws.
     */
    @Nullable
    public static List<PackageInfo> queryInstalledPackages(@Nullable PackageManager packageManager) {
        if (packageManager == null) {
            return null;
        }
        try {
            SystemClock.elapsedRealtime();
            List<PackageInfo> installed = packageManager.getInstalledPackages(0);
            SystemClock.elapsedRealtime();
            return installed;
        } catch (Throwable e) {
            return null;
        }
    }


    /**
     * Unlike collectThirdAppInfos, keeps system apps and never attaches icons; if reading the
     * package list fails, the result is an empty list.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public static List<ThirdAppInfo> getThirdAppsExcluding(Context context, String excludePkgName) {
        List<ThirdAppInfo> thirdAppInfos = new ArrayList<>();
        String selfPkgName;
        PackageManager packageManager;
        List<PackageInfo> installedPackages;
        try {
            selfPkgName = context.getPackageName();
            if (selfPkgName == null) {
                selfPkgName = "";
            }
            packageManager = context.getPackageManager();
            installedPackages = packageManager.getInstalledPackages(0);
        } catch (Throwable th3) {
            return thirdAppInfos;
        }
        for (PackageInfo packageInfo : installedPackages) {
            try {
                // excludePkgName is searched as a substring, so an exclude value of
                // "com.example.app" also drops a package named "com.example"; a null or empty
                // value excludes nothing.
                if (selfPkgName.equals(packageInfo.packageName) ||
                        !TextUtils.isEmpty(excludePkgName) && excludePkgName.contains(packageInfo.packageName)) {
                    continue;
                }
                ThirdAppInfo appInfo = new ThirdAppInfo();
                appInfo.setPackageName(packageInfo.packageName);
                appInfo.setAppTitle(packageInfo.applicationInfo.name);
                try {
                    CharSequence label = packageInfo.applicationInfo.loadLabel(packageManager);
                    if (label != null) {
                        appInfo.setAppTitle(label.toString());
                    }
                } catch (Exception e2) {
                    continue;
                }
                Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                if (icon != null) {
                    thirdAppInfos.add(appInfo);
                }
            } catch (Throwable th2) {
                th2.printStackTrace();
            }
        }
        return thirdAppInfos;
    }

    /**
     * Exact matches on three fixed package names.
     */
    private static boolean isBrowserPackage(String packageName) {
        return "com.android.browser".equals(packageName)
                || "com.huawei.browser".equals(packageName)
                || "com.android.chrome".equals(packageName);
    }


    /**
     * Icons are not loaded here; call loadAppIcon on an entry when its icon is needed.
     */
    public static List<ThirdAppInfo> getThirdAppsExcept(Context context, List<String> excludePkgNames) {
        return getThirdAppsWithFilter(context, excludePkgNames, false);
    }

    /**
     * Same as getThirdApps(context, false): no extra exclusions and no icons.
     */
    public static List<ThirdAppInfo> getDefaultThirdApps(Context context) {
        return getThirdApps(context, false);
    }

    public static List<ThirdAppInfo> getThirdApps(Context context, boolean loadAppIcon) {
        return getThirdAppsWithFilter(context, null, loadAppIcon);
    }

    @Nullable
    public static List<PackageInfo> getInstalledPackages(Context context) {
        // Returns null when the PackageManager or the package query fails.
        return queryInstalledPackages(getPackageManager(context));
    }

    @Nullable
    private static PackageManager getPackageManager(Context context) {
        try {
            return context.getPackageManager();
        } catch (Throwable e) {
            return null;
        }
    }
}
