/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {
    static final Map<PlatformType, String> appIds = new EnumMap<>(PlatformType.class);

    public static void setQQ(String appId) { appIds.put(PlatformType.QQ, appId); }
    public static void setWeixin(String appId) { appIds.put(PlatformType.WEIXIN, appId); }
}
