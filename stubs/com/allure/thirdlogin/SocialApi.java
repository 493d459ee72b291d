/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;

public class SocialApi {
    static SocialApi _inst;

    public static synchronized SocialApi get(Context context) {
        if (_inst == null)
            _inst = new SocialApi();
        return _inst;
    }

    public void doOauthVerify(Activity activity, final PlatformType type, final AuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(type, type + " is not installed");
            }
        });
    }

    public void doShare(Activity activity, final PlatformType type, Object media, final ShareListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(type, type + " is not installed");
            }
        });
    }
}
