package com.mivenex.push;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.export.UtilsVar;

/**
 * Push registration. This build has no push service: messages arrive through the server's own
 * channel, so the phone registers under the "app" channel with its own client id as the token.
 */
public class PushUtils {
    public static final String CHANNEL = "app";

    public static void initApplication(MyApplication app) {
        UtilsVar.setPushChnl(CHANNEL);
        UtilsVar.setPushToken(UtilsUUID.getClientSSN());
    }

    /** Makes the token known to the runtime, where the push registration reads it. */
    public static void mainRegPush() {
        TreeNode info = new TreeNode();
        info.set("pushchnl", UtilsVar.pushChnl());
        info.set("pushid", UtilsVar.pushToken());
        UtilsField.setPushInfo(info);
    }
}
