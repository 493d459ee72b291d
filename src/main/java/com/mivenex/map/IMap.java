/*
 * Base map type holding shared mode constants and static helpers for launching navigation. Every
 * instance method other than the three setters is empty or returns null, so map behavior comes
 * only from overriding them; the setters store the event listener, marker image name and rotation
 * flag. The static part checks that location is on, then shows a confirm dialog whose buttons post
 * to h1, h2 or h3. h1 and h2 open a geo: view intent at the current device's last location, and
 * the static fields at the end are shared state that starts at zero.
 */
package com.mivenex.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.List;

public class IMap {

    public static final int MODE_WARN = 0;
    public static final int MODE_TRACK = 1;
    public static final int MODE_HISTORY = 2;
    public static final int MODE_NEAR = 3;
    public static final int MODE_POI = 4;
    public static final int MODE_GEO = 5;
    public static final int MODE_FLOW = 6;
    public static final int MODE_UNKNOWN = 11;
    /**
     * Has the same value as MODE_TRACK, so the two modes can't be told apart by value.
     */
    public static final int MODE_GPSTRACK = 1;

    /**
     * _curMode stays MODE_UNKNOWN until a mode is set.
     */
    public int _curMode = MODE_UNKNOWN, _vid = 0;
    public String _markImg;
    public OnMapEvent _mapevt;
    public boolean _rotate = true;


    public void onCreate(Bundle savedInstanceState) {

    }

    public void setMapEventListener(OnMapEvent clickListener) {_mapevt = clickListener; }
    public void setMarkImage(String imgName) { _markImg = imgName; }
    public void setRotate(boolean yes) { _rotate = yes; }

    public void init(View mapView) { }
    public void init(ConfigController fragment) {    }
    public void updateLocation() { }
    public void requestSuggestion(String key, String city, OnSuggestion listener) { }
    public View getMap() { return null; }
    public void setMode(int mode) { }
    public void onPhone(boolean zoomout) { }
    public void onCar() { }
    public void onTrack(boolean action) { }
    public void setTraffic(boolean traffic) {}
    public void onPlay(){}
    public void setSatellite(boolean istate) { }
    public void setLocation(double lat, double lng) { }

    public void claerNearInfo() { }
    public void navCar(int type) { }
    public void onGeoFence(int geoid) { }
    public void updateFlow() {    }
    public void getLocalAddress(String fromLat, String fromLng, String title) {    }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void release() { }
    public void searchInCity(String key, String city, int page, OnGetPoiResult callback) { }
    public void searchNav(String key, String city, int page, OnGetPoiResult callback) { }
    public void onSaveInstanceState(Bundle bundle) { }

    public interface OnMapEvent {
        void OnMarkClick(TreeNode mark);
        void OnMapClick(TreeNode click);
        void OnGetAddress(TreeNode mark);
    }

    public interface OnGetPoiResult {
        void mapGetPoiResult(TreeNode poi, int total);
    }
    public interface OnSuggestion {
        void mapSuggestion(List<String> keysArray);
    }


    //google导航接口回调句柄
    public static Handler h1 = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread and ignores an arg1 of -1. With the google map type it builds
        // the geo: query itself; otherwise it calls h2 directly, which builds the same intent.
        public void handleMessage(Message msg) {
            if (msg.arg1 != -1) {
                if (UtilsField.getMapType().equals("google")) {
                    TreeNode loc = UtilsField.curdev().node("lloc");
                    // Puts the pin at the device's lloc coordinates with a label in parentheses,
                    // for example geo:0,0?q=22.5,114.1( Location vehicle).
                    String googleStr = "geo:0,0?q=" + loc.getDouble("lat") + "," + loc.getDouble("lng") + "( Location vehicle)";
                    Uri uri = Uri.parse(googleStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ConfigActivity.topActivity().startActivity(intent);
                } else
                    h2.handleMessage(msg);


            }
        }
    };

    //地图导航接口
    public static Handler h2 = new Handler(Looper.getMainLooper()) {
        // Launches the same view intent as the google branch of h1, for any arg1 other than -1.
        public void handleMessage(Message msg) {
            if (msg.arg1 != -1) {
                TreeNode loc = UtilsField.curdev().node("lloc");
                String googleStr = "geo:0,0?q=" + loc.getDouble("lat") + "," + loc.getDouble("lng") + "( Location vehicle)";
                Uri uri = Uri.parse(googleStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ConfigActivity.topActivity().startActivity(intent);
            }
        }
    };

    static public final int NAV_CAR = 1, NAV_WALK = 2, NAV_BUS = 3;
    /**
     * Checks location first. If any provider is on, the google map type gets a two-button confirm
     * (h1, h3) and other types get a three-button one that adds h2; if none is on, the settings
     * prompt is shown.
     */
    static public void onNaviClick() {

        //通过系统查找是否开启了GPS设置
        boolean isOpen = isOPen(ConfigActivity.topActivity());

        //判断当前是否开启了GPS
        if (isOpen) {
            if (UtilsField.getMapType().equals("google")) {
                UtilsDialog.showConfirm("lang.alert.nav_call", h1,  h3);
            } else {
                UtilsDialog.showConfirm2("lang.alert.nav_mode", h1, h2, h3, null);
            }
        } else {
            showMissingPermissionDialog();
        }
    }

    // 提示缺失权限对话框
    static public void showMissingPermissionDialog() {
        // The dialog can't be dismissed, so the user must pick Cancel, which does nothing, or
        // Settings, which opens the system location settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
        builder.setTitle("打开定位");
        builder.setMessage("导航需要打开定位功能\n请点击[设置][定位服务]打开定位功能");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ConfigActivity.topActivity().startActivityForResult(intent, 0);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private int LOCATION_PERMISSION_REQUEST_CODE = 100;

    //判断系统Gps按钮是否开启
    public static final boolean isOPen(final Context context) {
        // Location counts as on when either the GPS provider or the network provider is enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //gps定位
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //网络定位
        boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGpsProvider || isNetWorkProvider) {
            return true;
        }
        return false;
    }

    static public Handler h3 = new Handler(Looper.getMainLooper()) {
        // Handles the cancel button; it starts nothing.
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {

            }
        }
    };

    /**
     * Opens this app's system details page, addressed by its package name, with request code 11.
     */
    static void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + MyApplication.getInstance().packName()));
        ConfigActivity.topActivity().startActivityForResult(intent,11);
    }

    /**
     * Static, so every map instance shares these values; each starts at zero.
     */
    static public int _location = 0;
    static public double _plat = 0, _plng = 0;
}
