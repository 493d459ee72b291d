package com.mivenex.Utils;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {
    /**
     * Asks for one runtime permission; the answer reaches the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void requestPermission(Activity activity, int requestCode, String permission, boolean finishActivity) {
        if (activity != null)
            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
    }
}
