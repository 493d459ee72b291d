/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin;

public enum PlatformType {
    QQ, WEIXIN
}
