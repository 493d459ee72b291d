/*
 * Computes screen and activity heights in pixels from the display's real size, the framework's
 * navigation bar and status bar dimension resources, and the display cutout. getFullActivityHeight
 * combines the others: it checks whether a navigation bar exists and is shown, takes the real
 * height, subtracts a cutout or navigation bar height depending on the aspect-ratio check, and
 * clamps at zero. The real size and the aspect-ratio result are cached in static volatile fields,
 * so later calls return the first answer even after rotation. Some methods use a static main
 * activity instead of the caller's context.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;

import java.lang.reflect.Method;

/**
 * Utils for screen
 */
public class ScreenUtil {

    /**
     * Slot 0 caches the real display size measured by getScreenRealHeight.
     */
    private volatile static Point[] mRealSizes = new Point[2]; // 屏幕真实的分辨率

    /**
     * Set before the ratio is measured, so every later call returns the cached result, including
     * the false stored on older API levels.
     */
    private volatile static boolean mHasCheckAllScreen;

    private volatile static boolean mIsAllScreenDevice;

    private volatile static boolean mHasCheckFullScreen;

    private volatile static boolean mIsFullScreenDevice;

    // 获取屏幕真实高度
    public static int getScreenRealHeight(Context context) {
        // Display.getRealSize needs API 17, so older devices fall back to display metrics, which
        // leave out system decorations.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getScreenHeight(context);
        } else if (mRealSizes[0] == null) {
            WindowManager windowManager;

            if (context != null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            } else {
                // With a null context the static main activity supplies the window manager; on the
                // fallback path below, a null context makes getScreenHeight return 0.
                windowManager = (WindowManager) ConfigActivity._mainActivity.getSystemService(Context.WINDOW_SERVICE);
            }

            if (windowManager == null) {
                return getScreenHeight(context);
            }

            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);

            // Cached once for the current rotation: a first call in landscape stores the landscape
            // height for all later calls.
            mRealSizes[0] = point;
        }
        return mRealSizes[0].y;
    }

    public static int getScreenHeight(Context context) {
        if (context != null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
        return 0;
    }

    // 判断视图是否是全面屏（全面屏的纵横比例要大于1.97）
    public static boolean isAllScreenDevice() {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;
        // 低于 API 28的，都不当作全面屏
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            return false;
        }
        // This always uses the static main activity, so that field must be set before the first
        // call.
        WindowManager windowManager = (WindowManager) ConfigActivity._mainActivity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            // The ratio does not depend on orientation: 1080x2340 gives 2340/1080 ≈ 2.17, which
            // passes; 1080x1920 gives about 1.78, which does not.
            float max = Math.max(point.x, point.y);
            float min = Math.min(point.x, point.y);
            float ratioH = max / min;
            if (ratioH >= 1.97f) {
                mIsAllScreenDevice = true;
            }
        }
        return mIsAllScreenDevice;
    }

    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;

    /**
     * Returns the real height minus the cutout's top inset or the navigation bar dimension, then
     * minus the height of a shown navigation bar, never going below 0.
     */
    public static int getFullActivityHeight(Activity activity) {
        //尝试拿NavigationBar高度
        int navigationHeight = 0;
        // navigationHeight is nonzero only when a bar is reported and the navigationbar_is_min
        // setting marks it as shown.
        if (hasNavigationBarFun(activity)) {
            if (isNavigationBarShow(activity)) {
                navigationHeight = getNavigationBarHeight(activity);
            } else {
                navigationHeight = 0;
            }
        }

        int rt;
        if (isAllScreenDevice()) {
            // 全面屏
            try {
                rt = ScreenUtil.getScreenRealHeight(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // API 28及以上
                    DisplayCutout cutout = MainActivity._mainActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    // showFullScreen always returns true, so the cutout inset is never subtracted
                    // here.
                    if (cutout != null && !showFullScreen()) {
                        // 凹槽屏并且没有要求显示全面积，那么高度还要去掉凹槽的高度
                        rt = rt - cutout.getSafeInsetTop();
                    }
                }
                else {
                    rt = rt - getNavigationBarHeight(MainActivity._mainActivity);
                }
            } catch (Exception e) {
                // Any exception, for example null root window insets before the decor view is
                // attached, makes the height 0.
                rt = 0;
            }
        }
        else {
            rt = ScreenUtil.getScreenRealHeight(activity);
            rt = rt - getNavigationBarHeight(MainActivity._mainActivity);
        }

        // Example: real height 2340 and a shown bar of 126 give 2214; a result of zero or less
        // becomes 0.
        if (rt > navigationHeight) {
            rt = rt - navigationHeight;
        } else {
            rt = 0;
        }

        return rt;
    }

    /**
     * The cutout's safe top inset on API 28+ tall screens, otherwise 0; missing insets also give
     * 0.
     */
    public static int getFullActivityTopHeight(Context context) {
        int rt = 0;
        if (isAllScreenDevice()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // API 28及以上
                    DisplayCutout cutout = MainActivity._mainActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        // 凹槽屏要去掉凹槽的高度
                        rt = cutout.getSafeInsetTop();
                    }
                }
            } catch (Exception e) {
                rt = 0;
            }
        }

        return rt;
    }

    public static boolean showFullScreen() {
        return true;
    }

    /**
     * Uses the config_showNavigationBar resource, which the qemu.hw.mainkeys system property (read
     * by reflection) overrides: "1" means no bar, "0" means a bar. If reflection throws, the
     * result stays false whatever the resource says.
     */
    public static boolean hasNavigationBarFun(Activity activity) {
        Resources res = activity.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        boolean resourceNav = resourceId > 0 ? res.getBoolean(resourceId) : false;
        try {
            Class systemPropertiesClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClazz.getMethod("get", String.class);
            String navBarOverride = (String) getMethod.invoke(systemPropertiesClazz, "qemu.hw.mainkeys");

            if ("1".equals(navBarOverride)) {
                hasNav= false;
            } else if ("0".equals(navBarOverride)) {
                hasNav= true;
            } else {
                hasNav = resourceNav;
            }
        } catch (Exception e) {
        }
        return hasNav;
    }


    /**
     * The bar counts as shown when navigationbar_is_min is 0 or absent; System settings are read
     * below API 21 and Global settings from 21 on.
     */
    public static boolean isNavigationBarShow(Activity activity) {
        boolean show;
        if (Build.VERSION.SDK_INT < 21) {
            show = Settings.System.getInt(activity.getContentResolver(), "navigationbar_is_min", 0) == 0;
        } else {
            show = Settings.Global.getInt(activity.getContentResolver(), "navigationbar_is_min", 0) == 0;
        }
        return show;
    }

    /**
     * Returns 0 when gesture navigation is on; the context must be an Activity or the cast throws.
     */
    public static int getNavigationBarHeightIfRoom(Context context) {
        if (navigationGestureEnabled(context)) {
            return 0;
        }
        return getCurrentNavigationBarHeight((Activity) context);
    }

    /**
     * Reads the key chosen by getDeviceInfo and treats any nonzero value as gesture navigation; on
     * API 21+ two brands use Secure settings and the rest use Global, and a missing key reads as
     * 0.
     */
    public static boolean navigationGestureEnabled(Context context) {
        String key = getDeviceInfo();
        int val = 0;
        if (Build.VERSION.SDK_INT < 21) {
            val = Settings.System.getInt(context.getContentResolver(), key, val);
        } else {
            if (!Build.BRAND.equalsIgnoreCase("VIVO") && !Build.BRAND.equalsIgnoreCase("OPPO")) {
                val = Settings.Global.getInt(context.getContentResolver(), key, val);
            } else {
                val = Settings.Secure.getInt(context.getContentResolver(), key, val);
            }
        }
        return val != 0;
    }

    /**
     * Maps Build.BRAND, ignoring case, to the settings key that brand uses for gesture navigation;
     * an empty or unknown brand gets navigationbar_is_min.
     */
    public static String getDeviceInfo() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }else {
            if (brand.equalsIgnoreCase("HUAWEI")) {
                return "navigationbar_is_min";
            }else if (brand.equalsIgnoreCase("XIAOMI")) {
                return "force_fsg_nav_bar";
            }else if (brand.equalsIgnoreCase("VIVO")) {
                return "navigation_gesture_on";
            }else if (brand.equalsIgnoreCase("OPPO")) {
                return "navigation_gesture_on";
            }else {
                return "navigationbar_is_min";
            }
        }
    }

    //虚拟键盘当前高度
    public static int getCurrentNavigationBarHeight(Activity activity) {
        if (hasNavBar(activity.getBaseContext())) {
            return getNavigationBarHeight(activity);
        } else {
            return 0;
        }
    }

    /**
     * Unlike hasNavigationBarFun, the override is consulted only when the resource exists, an
     * unreadable property keeps the resource value, and without the resource a bar is assumed when
     * there is no permanent menu key.
     */
    public static  boolean hasNavBar(Context mContext) {
        Resources res = mContext.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav= true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(mContext).hasPermanentMenuKey();
        }
    }

    /**
     * Null below API 19 or when the reflective call fails.
     */
    private static String getNavBarOverride() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                return (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }


    /**
     * The configured bar size in pixels, or 0 when the resource is absent; it says nothing about
     * whether a bar is visible.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getStatusBarHeight(Context context)
    {
        int result = 0;
        int resourceId = context.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
