/*
 * Starts navigation in an installed map app. The app named by GAODE_PACKAGE_NAME is preferred,
 * then the one named by BAIDU_PACKAGE_NAME, and otherwise openBrowserToGuide is called. Each check
 * reloads the installed-package list from the top activity, so when the first app is missing the
 * list is built twice in one execute. The slot completes with 0 after whichever branch runs.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class ActionMapOpen implements IAction {
    private static final String BAIDU_PACKAGE_NAME = "com.baidu.BaiduMap";
    private static final String GAODE_PACKAGE_NAME = "com.autonavi.minimap";
    /**
     * Static; cleared and refilled with the full installed-package list on each check.
     */
    private static List<String> mPackageNames = new ArrayList<String>();
    protected TreeNode _cfg;
    protected int _slot;
    Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };
    private PackageManager mPackageManager;

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode data, int slot, final int vid) {
        String mode = cfg.get("mode");

        // When both apps are installed, the first one checked wins.
        if (haveGaodeMap()) {
            Intent intent1 = new Intent();
            intent1.setAction("android.intent.action.VIEW");
            intent1.addCategory("android.intent.category.DEFAULT");
            intent1.setData(Uri.parse("androidamap://navi"));
            ConfigActivity.topActivity().startActivity(intent1);
        } else if (haveBaiduMap()) {
            Intent intent2 = new Intent();
            intent2.setAction("android.intent.action.VIEW");
            intent2.addCategory("android.intent.category.DEFAULT");
            intent2.setData(Uri.parse("baidumap://map/navi?"));
            ConfigActivity.topActivity().startActivity(intent2);
        } else {
            openBrowserToGuide();
        }
        // Sent after every branch, so the outcome of starting the app is not reported through the
        // slot.
        CmdHelper.sendMessage(slot, 0, null, true);
        return 0;
    }

    /**
     * 初始化PackageManager
     */
    public void initPackageManager() {
        // Needs a live top activity; the PackageManager is fetched again on every check.
        mPackageManager = ConfigActivity.topActivity().getPackageManager();
        // On Android 11 and later, this list holds only packages visible to the app under its
        // manifest declarations.
        List<PackageInfo> packageInfos = mPackageManager.getInstalledPackages(0);
        mPackageNames.clear();
        // A null or empty list leaves no names, so both checks fail and the browser fallback runs.
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                mPackageNames.add(packageInfos.get(i).packageName);
            }
        }
    }

    /**
     * 判断程序是否安装了高德地图
     */
    public boolean haveGaodeMap() {
        initPackageManager();
        // An exact match on the full package name.
        return mPackageNames.contains(GAODE_PACKAGE_NAME);
    }

    /**
     * 判断程序是否安装了百度地图
     */
    public boolean haveBaiduMap() {
        initPackageManager();
        return mPackageNames.contains(BAIDU_PACKAGE_NAME);
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }

    private void openGaodeMapToGuide() {

    }

    private void openBrowserToGuide() {

    }
}
