/*
 * Static helpers for screen size, density and unit conversion, resource lookup, drawable loading,
 * list sizing, system bar detection and click throttling. Most helpers read resources through
 * getContext(), which returns FobApp.getAppContext(). initScreenSize fills the cached width and
 * height. getDensityByResolution reads that cached width, so it must run after initScreenSize;
 * until then the width is 0 and no density override applies. The two design-width scale factors
 * are computed on first use and then reused. isFastDoubleClick keeps its own timestamp between
 * calls.
 */
package com.tordevio.core.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.tordevio.core.FobApp;

import java.io.InputStream;
import java.lang.reflect.Method;

public class DisplayUtils {
    /**
     * Stays 0 until initScreenSize runs; later screen changes are not picked up unless it is
     * called again.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static void initScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static int getCachedScreenWidth() {
        return screenWidth;
    }

    public static int getCachedScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        // Queries the default display on every call instead of using the cached size.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With no window service the new DisplayMetrics is never filled, so the method returns its
        // default height of 0.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }

    public static int getRealScreenHeight(Context context) {
        // Stays 0 for a null context, a missing window service, or a failed reflective lookup or
        // call.
        int realScreenHeight = 0;
        if (context == null) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            try {
                //通过反射，获取包含虚拟键的整体屏幕高度
                Class c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, realDisplayMetrics);
                realScreenHeight = realDisplayMetrics.heightPixels;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return realScreenHeight;
    }

    public static int pxToDp(float pxValue) {
        float scale = FobApp.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for non-negative input. For example, 100px
        // at density 3 gives 33.33 + 0.5, which truncates to 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(float dpValue) {
        // For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dpToPxByDensity(float dpValue) {
        // Uses the corrected density, so 10dp on a cached width of 1440 gives 40 whatever the
        // system density is.
        float scale = getDensityByResolution();
        return (int) (dpValue * scale + 0.5f);
    }

    // 按缓存的屏幕宽度修正屏幕密度
    public static float getDensityByResolution() {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Cached width 1080 forces density 3, and 1176 or 1440 forces 4. Any other width,
        // including 0 before initScreenSize, keeps the system density.
        if (getCachedScreenWidth() == 1080) {
            density = 3;
        } else if (getCachedScreenWidth() == 1176 || getCachedScreenWidth() == 1440) {
            density = 4;
        }
        return density;
    }

    public static int dpToSp(float dpValue) {
        // scaledDensity includes the user's font scale. At density 3 with font scale 1.15 it is
        // 3.45, so 10 gives 34.5 + 0.5, which truncates to 35.
        float fontScale = FobApp.getAppContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (dpValue * fontScale + 0.5f);
    }

    public static float getScaledDensity() {
        return getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    public static float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public static Context getContext() {
        return FobApp.getAppContext();
    }

    public static Resources getResources2() {
        return getContext().getResources();
    }

    public static String getStringById(int resId) {
        return getResources2().getString(resId);
    }

    public static String getStringFormatted(int formatResId, Object... formatArgs) {
        return getResources2().getString(formatResId, formatArgs);
    }

    public static Drawable getDrawableById(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public static int getColorById(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static float getTextWidth(String strText) {
        // Measures with a default Paint text size, not the size used by any view.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float fontwidth = paint.measureText(strText);
        return fontwidth;
    }

    public static float getTextHeight(String strText) {
        Paint mPaint = new Paint();
        Rect mBounds = new Rect();
        // Only the first character's bounds are measured, at the default text size, so glyphs
        // later in the string do not affect the height.
        mPaint.getTextBounds(strText, 0, 1, mBounds);
        int height = mBounds.height();
        return height;
    }

    // 图片相关

    public static Drawable createDrawableFromFile(String drawableUrl) {
        String filePath = drawableUrl.replace("file://", "");
        return Drawable.createFromPath(filePath);
    }

    public static Drawable createDrawableFromAsset(Context context, String drawableUrl) {
        AssetManager mAssetManager = context.getAssets();
        Drawable drawable = null;
        // For example, "asset:/icons/a.png" opens "icons/a.png". try-with-resources closes the
        // stream, and any throwable leaves the result null.
        try (InputStream istr = mAssetManager.open(drawableUrl.replace("asset:/", ""))) {
            drawable = Drawable.createFromStream(istr, null);
        } catch (Throwable e) {

        }
        return drawable;
    }

    /**
     * 创建drawable
     */
    public static Drawable createDrawable(Context context, String drawableUrl) {
        if (TextUtils.isEmpty(drawableUrl)) {
            return null;
        }
        // Picks a loader from the scheme prefix; any other prefix, or an empty or null string,
        // yields null.
        if (drawableUrl.startsWith("file:/")) {
            return createDrawableFromFile(drawableUrl);
        }
        if (drawableUrl.startsWith("asset:/")) {
            return createDrawableFromAsset(context, drawableUrl);
        }
        return null;
    }

    public static int setListViewHeightByChildren(ListView listView) {
        // 获取ListView对应的Adapter
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 0;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // Each item view is built fresh, with no convertView. measure(0, 0) passes UNSPECIFIED
            // in both dimensions, so each item reports its own natural height.
            View listViewItem = listAdapter.getView(i, null, listView);
            listViewItem.measure(0, 0);
            totalHeight += listViewItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Only the gaps between items get a divider, and the max keeps the count at 0 for an empty
        // adapter. For example, three 50px items with 2px dividers give a height of 154, while the
        // method returns 150 because the return value excludes dividers.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
        return totalHeight;
    }

    public static final int DESIGN_WIDTH = 360;
    /**
     * 0 means the factor has not been computed yet.
     */
    private static float cachedDesignWidthScale;

    public static float scaleByWidth(float val) {
        if (0 == cachedDesignWidthScale) {
            Resources appResource = FobApp.getAppContext().getResources();
            if (null != appResource) {
                DisplayMetrics dm = appResource.getDisplayMetrics();
                // Pixels per design unit: a 1080px-wide screen gives 3, so scaleByWidth(10)
                // returns 30. The factor is kept for all later calls, even if the width changes.
                float scale = 1.0f * dm.widthPixels / DESIGN_WIDTH;
                cachedDesignWidthScale = scale;
            }
        }
        // If resources were unavailable, the factor stays 0, the value is returned unscaled, and
        // the next call tries again.
        return val * (0 == cachedDesignWidthScale ? 1 : cachedDesignWidthScale);
    }

    /**
     * 按竖屏设计宽度 DESIGN_WIDTH (dp) 计算缩放比例
     */
    public static float scaleByDesignWidth(float val) {
        if (0 == cachedWidthScale) {
            Resources appResource = FobApp.getAppContext().getResources();
            if (null != appResource) {
                DisplayMetrics dm = appResource.getDisplayMetrics();
                // Screen width in dp divided by 360. 1080px at density 3 is 360dp, giving 1.0.
                // 1440px at density 3.5 is about 411dp, giving about 1.14.
                float scale = 1.0f * dm.widthPixels / (dm.density * DESIGN_WIDTH);
                cachedWidthScale = scale;
            }
        }
        return val * (0 == cachedWidthScale ? 1 : cachedWidthScale);
    }

    /**
     * Separate cache from cachedDesignWidthScale; it is filled only by scaleByDesignWidth.
     */
    private static float cachedWidthScale;

    public static float scaleToScreenWidth(float val) {
        Resources appResource = FobApp.getAppContext().getResources();
        if (null != appResource) {
            DisplayMetrics dm = appResource.getDisplayMetrics();
            val *= dm.density;
            // Density appears in both numerator and denominator and cancels, so the result equals
            // val * widthPixels / 360. For example, 10 on a 1080px screen gives 30. Nothing here
            // is cached.
            float scale = 1.0f * val * dm.widthPixels / (dm.density * DESIGN_WIDTH);
            return scale;
        }
        return val;
    }

    public static final int DESIGN_HEIGHT = 640;

    private static String readQemuMainKeys() {
        String vkeyProp = null;
        try {
            // android.os.SystemProperties is reached by reflection. Any failure returns null, and
            // hasNavigationBar treats null as no override.
            Class<?> systemPropertyClazzer = Class.forName("android.os.SystemProperties");
            Method get = systemPropertyClazzer.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            vkeyProp = (String) get.invoke(null, "qemu.hw.mainkeys");
        } catch (Throwable e) {
        }
        return vkeyProp;
    }

    public static int getNavigationBarHeight(Context context) {
        int navigationBarHeight = 0;
        if (DisplayUtils.hasNavigationBar(context)) {
            Resources resources = context.getResources();
            // The framework dimen is read only when a navigation bar is detected; otherwise, or if
            // the id is missing, the result is 0.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        // An id of 0 means the framework has no such dimen, so the height falls back to 0.
        int resourceId = getResources2().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources2().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeightByContext(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavigationBar(Context context) {
        if (null == context) {
            return false;
        }
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // Precedence: the framework bool comes first, then the property overrides it, with "1"
        // meaning no bar and "0" meaning a bar. Without the bool, a device with no permanent menu
        // key is assumed to have a bar.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            hasNavigationBar = rs.getBoolean(id);
            String sNavBarOverride = readQemuMainKeys();
            if ("1".equals(sNavBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNavigationBar = true;
            }
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            hasNavigationBar = !hasMenuKey;
        }
        return hasNavigationBar;
    }

    private static volatile long lastClickTime;

    /**
     * 判断是否为快速点击
     *
     * @return 如果是快速点击，返回true否则返回false
     */
    public static boolean isFastDoubleClick() {
        // The threshold is 700 ms of elapsedRealtime. The timestamp is updated on every call, fast
        // ones included, so steady rapid taps keep returning true. The first call sees
        // lastClickTime 0, so it returns false unless uptime is under 700 ms.
        boolean result = (SystemClock.elapsedRealtime() - lastClickTime) < 700;
        lastClickTime = SystemClock.elapsedRealtime();
        return result;
    }

    public static <T> T findView(View container, int viewId) {
        // The cast is unchecked, so a wrong target type fails only where the caller assigns the
        // result. A null container returns null without a lookup.
        return null == container ? null : (T) container.findViewById(viewId);
    }

}
