/*
 * Drives QQ sign-in and sharing for script commands, chosen by the config's "method". "bind" and
 * "login" start OAuth through the app's social API. On success, MyAuthListener stores the tokens
 * and openid in the swap store and fetches the user profile on a HttpsPostThread that is handed
 * the openid handler for its reply. That handler saves the nickname and avatar and reports to the
 * slot. Auth errors or cancels report through the slot with a return code in the node. "share"
 * posts a web page card with the app icon as thumbnail and only shows toasts with the outcome.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.io.InputStream;
import java.util.Map;

public class ActionThirdQQ implements IAction {
    protected TreeNode _cfg;
    protected int _slot; //第一个脚本索引


    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode node, int slot, int vid) {
        String method = cfg.get("method");
        String mode = cfg.get("mode");
        // _slot is stored before any platform call because the listeners and handlers below report
        // to it later, after execute has returned.
        _slot = slot;
        _cfg = cfg;
        if (method.equals("bind")) {
            MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new MyAuthListener());
        } else if (method.equals("login")) {
            // Only login records "qq" as the third-party channel in the swap store; bind otherwise
            // runs the same OAuth flow.
            UtilsApp.gsSwap().set("third.chnl","qq");
            MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new MyAuthListener());

        } else if (method.equals("share")) {
            String title = Lang.get("lang.third.share.normal.title");
            String desc = Lang.get("lang.third.share.normal.desc");
            String img = Lang.get("");
            // The share link is the localized base URL with the current user's uid appended
            // directly to its end.
            String url = Lang.get("lang.third.share.normal.url")+ UtilsField.uid();
            ShareWebMedia qqWebMedia = new ShareWebMedia();
            qqWebMedia.setTitle(title);
            qqWebMedia.setDescription(desc);
            qqWebMedia.setWebPageUrl(url);
            qqWebMedia.setThumb(readBitMap(MyApplication.getInstance(),ConfigActivity._mainActivity.getIcon()));
            MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(),PlatformType.QQ,qqWebMedia,new MyShareListener());
        }
        // No message is sent here. The slot hears back only through the auth listener or the
        // openid handler, and share sends none at all.
        return 0;
    }

    /**
     * Decodes the raw resource into a bitmap using RGB_565, which takes two bytes per pixel
     * against four for ARGB_8888, keeping the thumbnail small.
     */
    private Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }

    Handler openid = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // A what of 0 is handled as a received reply, with obj holding the JSON text. Any
            // other what value reports the EC2101 code instead.
            if(msg.what==0){
                TreeNode node = new TreeNode();
                TreeJson.parse(node,(String)msg.obj);
                UtilsApp.gsSwap().set("third.qq.nickname",node.get("nickname"));
                UtilsApp.gsSwap().set("third.qq.avatar",node.get("figureurl_qq_2"));
                UtilsDialog.showWaiting();
                CmdHelper.sendMessage(_slot,0,null,false);
            }else{
                TreeNode node = new TreeNode();
                // Failure still sends code 0 to the slot; the error is carried only by the return
                // code set in the node.
                UtilsField.setRetCode(node,"EC2101");
                CmdHelper.sendMessage(_slot,0,node);
            }
        }
    };


    @Override
    public void finish(TreeNode cfg, TreeNode node) {
    }

    public class MyAuthListener implements AuthListener {
        @Override
        public void onComplete(PlatformType platform_type, Map<String, String> map) {
            UtilsApp.gsSwap().set("third.qq.encry_token", map.get("encrytoken"));
            UtilsApp.gsSwap().set("third.qq.open_id", map.get("openid"));
            UtilsApp.gsSwap().set("third.qq.access_token", map.get("access_token"));
            // The profile request passes the access token, the app's configured QQ app id and the
            // openid as query parameters.
            String uri = "https://graph.qq.com/user/get_user_info?access_token="+map.get("access_token")
                    +"&oauth_consumer_key="+UtilsApp.gsAppCfg().get("application.third.qq.appid")
                    +"&openid="+map.get("openid");
            HttpsPostThread login = new HttpsPostThread(openid,uri);
            login.start();
        }

        @Override
        public void onError(PlatformType platform_type, String s) {
            TreeNode node = new TreeNode();
            node.clear();
            UtilsField.setRetCode(node,"EC2100");
            CmdHelper.sendMessage(_slot,0,node);
        }
        @Override
        public void onCancel(PlatformType platform_type) {
            TreeNode node = new TreeNode();
            node.clear();
            UtilsField.setRetCode(node,"EC2100");
            CmdHelper.sendMessage(_slot,0,node);
        }
    }

    public class MyShareListener implements ShareListener {
        @Override
        public void onComplete(PlatformType platform_type) {
            // Share results are only shown to the user; nothing is reported to the script slot.
            Toast.makeText(ConfigActivity._mainActivity, platform_type + " share onComplete", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(PlatformType platform_type, String s) {
            Toast.makeText(ConfigActivity._mainActivity, platform_type + " share onError:" + s, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel(PlatformType platform_type) {
            Toast.makeText(ConfigActivity._mainActivity, platform_type + " share onCancel", Toast.LENGTH_SHORT).show();
        }
    }


    Handler hCall = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot,-1,null);
        }
    };
}
