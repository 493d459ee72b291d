/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

import java.util.Map;

public interface AuthListener {
    void onComplete(PlatformType type, Map<String, String> data);

    void onError(PlatformType type, String error);

    void onCancel(PlatformType type);
}
