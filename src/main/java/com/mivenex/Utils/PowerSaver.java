package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/** Battery settings that keep the Bluetooth key working in the background. */
public class PowerSaver {
    /** True while the system may stop the app to save battery. */
    public static boolean isBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < 23)
            return false;
        MyApplication app = MyApplication.getInstance();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isIgnoringBatteryOptimizations(app.getPackageName());
    }

    /** Asks the user to leave this app out of battery optimisation. */
    public static void requestChangeBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < 23)
            return;
        MyApplication app = MyApplication.getInstance();
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + app.getPackageName()));
        start(app, intent);
    }

    /** The system's battery saver settings. */
    public static void powerSaverIntent(Activity activity) {
        start(activity, new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
    }

    /** The list of apps and their battery optimisation. */
    public static void StartPowerSaverIntent(Activity activity) {
        start(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /** This app's settings page, where it may be allowed to start on its own. */
    public static void jumpStartInterface(Activity activity) {
        Context ctx = activity != null ? activity : MyApplication.getInstance();
        start(ctx, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName())));
    }

    private static void start(Context ctx, Intent intent) {
        if (ctx == null)
            return;
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
