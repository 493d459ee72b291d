/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

public interface ShareListener {
    void onComplete(PlatformType type);

    void onError(PlatformType type, String error);

    void onCancel(PlatformType type);
}
