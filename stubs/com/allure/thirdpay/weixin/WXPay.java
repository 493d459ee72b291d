/* Stand-in for the WeChat pay SDK wrapper: billing cannot be reached here; it only keeps the app id. */
package com.allure.thirdpay.weixin;

import android.content.Context;

public class WXPay {
    static String appId = "";

    public static void init(Context context, String id) {
        appId = id;
    }
}
