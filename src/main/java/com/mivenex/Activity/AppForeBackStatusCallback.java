/*
 * Tracks whether the app is in the foreground by counting started activities, and locks the app
 * when the user returns after more than five minutes away. The count changes under the instance
 * lock, and the stop that brings it to zero stamps lastTime. When the last resumed activity
 * resumes again as the only started one, lastTime is checked; on timeout the login state is set
 * and the top activity re-checks login.
 */
package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks {
    static final String Tag = "AppForeBackStatus";
    private int activityCount = 0;
    private Activity lastVisibleActivity;
    private long lastTime;

    //最大未操作app时间 5分钟
    private static final long MAX_UNLOCK_DURATION = 300000;

    public boolean isBackground() {
        return activityCount == 0;
    }

    /**
     * Raises the count to 1 only from zero, so a foreground state that is already counted is not
     * inflated.
     */
    public synchronized void setForceground() {
        if(activityCount==0) {
            //只有当后台时才设置
            activityCount = 1;
        }
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        activityCount++;
        ConnTcpStatus.checkThread();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Started runs before resumed, so a count of 1 with the same activity as before means the
        // app had dropped to zero started activities. It is returning from the background, not
        // switching screens.
        if (lastVisibleActivity == activity
                && activityCount == 1) {
            //切后台再切前台，判断锁屏
            startLockScreen(activity);
        }
        Log.e(Tag, "onActivityResumed" + activityCount);
        lastVisibleActivity = activity;
    }

    private void startLockScreen(Activity activity) {
        if (lockScreen(activity)) {
            // Unless the config value is "0", the password lock is also armed before the login
            // check.
            if (!UtilsApp.gsAppCfg().get("application.sys.lockapp").equals("0")) {
                //锁密码
                UtilsField.setLogin2(-1);
            }
            ConfigActivity.topActivity().checkLogin(true);
        }
    }

    /**
     * 锁屏条件
     */
    private boolean lockScreen(Activity activity) {
        if (!unlockTimeout()) {
            return false;
        }
        //设置锁屏状态
        UtilsField.setLogin(1);
        if (!otherCondition()) {
            return false;
        }
        return true;
    }

    /**
     * 是否解锁超时  5分钟
     */
    private boolean unlockTimeout() {
        long duration = System.currentTimeMillis() - lastTime;
        // lastTime stays 0 until the app has been in the background once, so the first resume
        // never locks. The test is strict: 300000 ms away does not lock, 300001 ms does.
        if (lastTime == 0) {
            return false;
        }
        return duration > MAX_UNLOCK_DURATION;
    }

    /**
     * 其他影响因素
     */
    private boolean otherCondition() {
        return true;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Stamped only when no activity is left started, so the timeout is measured from the
        // moment the app went to the background.
        activityCount--;
        //退到后台 更新状态
        if (activityCount <= 0) {
            lastTime = System.currentTimeMillis();
        }
        UtilsApp.checkWnd();
        Log.e(Tag, "onActivityResumed" + activityCount);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
