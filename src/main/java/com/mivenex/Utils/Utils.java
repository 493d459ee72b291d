/*
 * Static helpers for an Android app: reading manifest meta-data and the app label, splitting comma
 * lists, checking and requesting runtime permissions, reading system properties through the
 * getprop command, deriving a device ID from build fields, finding processes and packages,
 * launching another app, checking the location setting and decoding raw images. The permission
 * methods check grants against MyApplication.getInstance() but show requests on
 * ConfigActivity.topActivity(), and skip the request when no activity is on top. Shared state is
 * the serviceTypes map, filled once at class load, and the tmperm timestamp that throttles
 * requestWrite; checkPermission chains canWrite into requestWrite.
 */
package com.mivenex.Utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Utils {
    public static final String TAG = "PushDemoActivity";
    /**
     * Filled by the static block below with keys 0 and 1 only, so getServiceType returns null for
     * any other number.
     */
    private static HashMap<Integer,String> serviceTypes = new HashMap<>();

    /**
     * Returns the string stored under metaKey in the application's manifest meta-data bundle.
     * Yields null when context or key is null, when the app has no meta-data, when the key is
     * absent or not a string, or when the package lookup throws (the error is logged).
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error " + e.getMessage());
        }
        return apiKey;
    }

    @SuppressLint("NewApi")
    public static int getSDKVersionNumber() {
        int sdkVersion;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }
    public static String  getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }


    /**
     * Splits on every comma with no trimming, keeping empty pieces. Example "a,,b,": cut "a", rest
     * ",b,"; cut "", rest "b,"; cut "b", rest ""; no comma left, so "" is appended, giving
     * ["a","","b",""]. Null or empty input returns null, not an empty list, and text without
     * commas gives a one-element list.
     */
    public static List<String> getTagsList(String originalText) {

        if (originalText == null || originalText.equals("")) {
            return null;
        }
        List<String> tags = new ArrayList<String>();
        int indexOfComma = originalText.indexOf(',');
        String tag;
        while (indexOfComma != -1) {
            tag = originalText.substring(0, indexOfComma);
            tags.add(tag);

            // Drops the piece and its comma; the loop ends when no comma remains, and the
            // remainder, possibly empty, is added after it.
            originalText = originalText.substring(indexOfComma + 1);
            indexOfComma = originalText.indexOf(',');
        }

        tags.add(originalText);
        return tags;
    }

    public static long currentTimeSecond() {
        long currentTimestamp = System.currentTimeMillis() / 1;
        return currentTimestamp;
    }

    public static String getServiceType(int m){
        return serviceTypes.get(m);
    }
    static {
        serviceTypes.put(0, "PRIMARY");
        serviceTypes.put(1, "SECONDARY");
    }
    private  static final String[] PERMISSIONS_CONTACT = {
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };
    /**
     * The whole set is requested in one dialog by requestWrite, although canWrite and requestWrite
     * test only three of these permissions to decide whether to ask.
     */
    private  static final String[] PERMISSIONS_CONTACT_BLE = {
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };
    /**
     * Request code handed to requestPermissions; the grant result comes back to the top activity's
     * onRequestPermissionsResult with this code.
     */
    private  final static  int  REQUEST_CONTACTS = 1000 ;
    /**
     * Below API 21 returns true without checking; otherwise true only when write storage,
     * Bluetooth admin and coarse location are all granted.
     */
    public static boolean canWrite()
    {
        boolean res;
        res = true;
        if (android.os.Build.VERSION.SDK_INT < 21)
            return(res);
        return (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                "android.permission.WRITE_EXTERNAL_STORAGE")== PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                "android.permission.BLUETOOTH_ADMIN")== PackageManager.PERMISSION_GRANTED
                 && (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                "android.permission.ACCESS_COARSE_LOCATION")== PackageManager.PERMISSION_GRANTED));
    }
    /**
     * Time in milliseconds of the last requestWrite call that got past the throttle; starting at 0
     * lets the first call through.
     */
    private static long tmperm = 0;
    /**
     * Returns true without asking when no activity is on top or when called within 5000 ms of the
     * last accepted call; e.g. tmperm 10000 and a call at 13000 gives 3000 < 5000, so true and
     * tmperm stays 10000. Otherwise, on API 21+, if any of the three checked permissions is
     * missing it requests the full BLE set and returns false, meaning a dialog was started rather
     * than that access was refused.
     */
    public static boolean requestWrite() {
        boolean res  = true;
            long tmpcur = System.currentTimeMillis();
            if (ConfigActivity.topActivity()==null)
                return(true);
            if ((tmpcur - tmperm) < 5000){
                return(true);
            }
            // Stamped before the grant check, so even a call that finds everything granted opens a
            // new 5 second window.
            tmperm = tmpcur;
            if (android.os.Build.VERSION.SDK_INT >= 21)
                if ((ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                        "android.permission.WRITE_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED)
                    || ( (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                        "android.permission.BLUETOOTH_ADMIN")!= PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                        "android.permission.ACCESS_COARSE_LOCATION")!= PackageManager.PERMISSION_GRANTED)))
                {
                res = false;
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(),
                        PERMISSIONS_CONTACT_BLE,
                        REQUEST_CONTACTS);
            }
            return(res);
    }
    /**
     * True when no activity is on top or the camera is already granted. When it is missing on API
     * 21+, requests camera and write storage with request code 1 and returns false; below API 21
     * it returns true without requesting.
     */
    public static boolean canCamera()
    {
        boolean res;
        res = true;
        if (ConfigActivity.topActivity()==null)
            return(res);
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                "android.permission.CAMERA")!= PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                res = false;
                String[] permission = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(),
                        permission,
                        1);
            }
        }
        return(res);
    }
    /**
     * Only asks when canWrite reports a missing permission, and the 5 second throttle in
     * requestWrite still applies.
     */
    public static void checkPermission(){
        if (!Utils.canWrite()){
            requestWrite();
        }
    }
    /**
     * Reads a system property by running getprop; returns null on I/O failure.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Starts a getprop child process and keeps only its first output line; readLine gives
            // null when the command prints nothing.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

        }
        return line;
    }

    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    /**
     * True when any of the three properties reads non-empty. TextUtils.isEmpty treats null as
     * empty, so a failed getprop counts as absent. Each call starts three processes.
     */
    public static boolean isMIUI() {
        String miui_code = getSystemProperty(KEY_MIUI_VERSION_CODE);
        String miui_name = getSystemProperty(KEY_MIUI_VERSION_NAME);
        String miui_inter = getSystemProperty(KEY_MIUI_INTERNAL_STORAGE);

        return !(TextUtils.isEmpty(miui_code) && TextUtils.isEmpty(miui_name) && TextUtils.isEmpty(miui_inter));
    }

    /**
     * Builds "35" plus 13 digits, one per Build field, each its string length mod 10 (a BOARD of
     * length 12 adds the digit 2). The UUID's high half is that string's hashCode and its low half
     * the serial's hashCode, both ints widened to long, so the result is the same on every call
     * for a given device.
     */
    public static String getUniquePsuedoID() {
        // "35" followed by one digit per build property, taken from its length
          String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10); // 13 digits



        // Combine with the hardware serial when it can be read reflectively
        String serial = null;
        try {
            // Any exception while reading SERIAL reflectively, including a null value, falls
            // through to the fixed "serial" string, leaving the ID to rest on the build digits
            // alone.
            serial = android.os.Build.class.getField("SERIAL").get(null)
                    .toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // fall back to a fixed value
            serial = "serial";
        }



        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * A thread with no Looper gets null from myLooper and so compares false; every call also
     * writes a log line.
     */
    public static boolean isInMainThread(){
        Looper myLooper = Looper.myLooper();
        Looper mainLooper =Looper. getMainLooper();
        Log.i(TAG,"isInMainThread myLooper="+myLooper+";mainLooper="+mainLooper);
        return  myLooper == mainLooper;
    }

    /**
     * Linear search of the running process list for pid; null when the list is null or no entry
     * matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
    /**
     * True exactly when getApplicationInfo succeeds; GET_UNINSTALLED_PACKAGES also lets it find
     * packages removed while keeping their data.
     */
    public static boolean isInstallApp(Context context, String packageName) {

        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

        } catch (PackageManager.NameNotFoundException e) {
            return false;

        }

        return true;

    }
    /**
     * Starts the first launcher activity found for packageName in a new task, needed when context
     * is not an Activity. If the package has no launcher activity nothing happens; an unknown
     * package only prints the stack trace.
     */
    public static void openApp(Context context, String packageName, String _url){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi =  pm.getPackageInfo(packageName, 0);

            // Create a new Intent which has action as ACTION_MAIN
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);

            // Set the package of intent that you get from package manager which you
            // want to open from your application
            intentToResolve.setPackage(pi.packageName);

            // Create a list of ResolveInfo which have the package name of the package
            // you want to open from your app.
            List<ResolveInfo> ris = pm.queryIntentActivities(intentToResolve, 0 );
            Iterator<ResolveInfo> riIterator = ris.iterator();
            if( riIterator.hasNext() ) {
                ResolveInfo ri = riIterator.next();

                // pick the first resolve info and take out package name and activity
                // name from it
                String resolvedPackageName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                // Create a new Intent with Action as ACTION_MAIN
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // An empty _url launches the activity with no data URI.
                if (!_url.isEmpty()){
                    intent.setData(Uri.parse(_url));
                }
                // Set the component of intent which includes the class name and the
                // package name of the package
                intent.setComponent(new ComponentName(resolvedPackageName,className));
                // start the intent
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /** 位置信息 */
   public static boolean isLocationEnabled() {
       // On API 19+ any location mode other than off counts as enabled, and a missing setting
       // gives false; older versions check for a non-empty allowed-providers list. Both read
       // through ConfigActivity._mainActivity, which must be set before calling.
       if (Build.VERSION.SDK_INT >= 19) {
           try {
               return Settings.Secure.getInt(ConfigActivity._mainActivity.getContentResolver(),
                       Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
           } catch (Settings.SettingNotFoundException e) {
               e.printStackTrace();
               return false;
           }
       } else {
           return !TextUtils.isEmpty(Settings.Secure.getString(ConfigActivity._mainActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
       }
   }
    /**
     * Decodes a raw resource into an RGB_565 bitmap.
     */
    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // inPurgeable and inInputShareable are ignored by the platform from API 21 on.
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        // decodeStream returns null when the resource cannot be decoded.
        Bitmap bitmap= BitmapFactory.decodeStream(is, null, opt);
        return bitmap;
    }
}
