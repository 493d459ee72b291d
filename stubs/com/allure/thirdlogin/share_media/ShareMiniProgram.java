/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin.share_media;

public class ShareMiniProgram extends ShareWebMedia {
    String appId = "", param = "";

    public void setAppid(String id) { appId = id; }
    public void setParam(String p) { param = p; }
}
