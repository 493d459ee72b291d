/*
 * Runs the WeChat actions that a command selects by its "method" value. "bind" and "login" start
 * OAuth through the social API with MyAuthListener. On success the listener saves the tokens and
 * starts an HttpsPostThread for the user-info endpoint, whose reply reaches the openid handler on
 * the main looper; that handler stores the profile and reports success to the slot. "miniapp",
 * "share" and "shareaddr" build share media and pass them to doShare. Authorization failures
 * report EC2100 and profile-fetch failures report EC2101. execute stores _slot and _cfg, which the
 * handlers, the listener and finish read later, so execute must run first.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ActionThirdWexin implements IAction {
    protected int _slot;
    protected TreeNode _cfg;

    /**
     * Whatever message it gets, this handler reports result -1 with no data to the slot saved by
     * the last execute, and it does so on the main thread.
     */
    Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * Handles a token reply. what == 0 means the body is JSON holding access_token and openid.
     */
    Handler token = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                TreeNode node = new TreeNode();
                TreeJson.parse(node, (String) msg.obj);
                // Both values are put into the query unencoded. The reply to this request goes to
                // the openid handler, so this handler only chains to the profile request.
                String httpType = "https://api.weixin.qq.com/sns/userinfo?access_token=" +
                        node.get("access_token") + "&openid=" + node.get("openid");
                HttpsPostThread ct = new HttpsPostThread(openid, httpType);
                ct.start();
            } else {
                //微信三方登录拉取失败
                TreeNode node = new TreeNode();
                // Any non-zero what is treated as a failed fetch. The slot still gets code 0, and
                // the reason is carried in the node's return code.
                UtilsField.setRetCode(node, "EC2101");
                CmdHelper.sendMessage(_slot, 0, node);
            }
        }
    };

    /**
     * Handles the user-info reply on the main thread and copies the profile fields into the gsSwap
     * store under "third.wx.*".
     */
    Handler openid = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                TreeNode node = new TreeNode();
                TreeJson.parse(node, (String) msg.obj);
                UtilsDialog.showWaiting();
                UtilsApp.gsSwap().set("third.wx.avatar", node.get("headimgurl").replace("\\/", "/"));
                UtilsApp.gsSwap().set("third.wx.nickname", node.get("nickname"));
                UtilsApp.gsSwap().set("third.wx.union_id", node.get("unionid"));
                UtilsApp.gsSwap().set("third.wx.open_id", node.get("openid"));
                CmdHelper.sendMessage(_slot, 0, null, false);
            } else {
                //微信三方登录拉取失败
                TreeNode node = new TreeNode();
                UtilsField.setRetCode(node, "EC2101");
                CmdHelper.sendMessage(_slot, 0, node);
            }
        }
    };

    /**
     * Every callback is empty, so the result of a share is never sent back to the command slot.
     */
    public static class MyShareListener implements ShareListener {
        @Override
        public void onCancel(PlatformType shareTo) {
        }

        @Override
        public void onComplete(PlatformType shareTo) {
        }

        @Override
        public void onError(PlatformType shareTo, String error) {
        }
    }

    /**
     * This is an inner (non-static) class, so its callbacks report to the enclosing action's
     * current _slot.
     */
    public class MyAuthListener implements AuthListener {

        @Override
        public void onComplete(PlatformType type, Map<String, String> map) {
            // The tokens from the auth result are kept under the "third.qq.*" keys even though the
            // platform used is WEIXIN.
            UtilsApp.gsSwap().set("third.qq.encry_token", map.get("encrytoken"));
            UtilsApp.gsSwap().set("third.qq.open_id", map.get("openid"));
            UtilsApp.gsSwap().set("third.qq.access_token", map.get("access_token"));

            // The profile request uses the WeChat user-info endpoint, and its reply goes to the
            // openid handler.
            String url = "https://api.weixin.qq.com/sns/userinfo?" +
                    "access_token=" + map.get("access_token") +
                    "&openid=" + map.get("openid");
            HttpsPostThread ct = new HttpsPostThread(openid, url);
            ct.start();
        }

        /**
         * The authorization-error and cancel callbacks both send code 0 to the slot, with return
         * code EC2100 in the node.
         */
        @Override
        public void onError(PlatformType platform_type, String s) {
            //微信三方登录授权失败
            TreeNode node = new TreeNode();
            node.clear();
            UtilsField.setRetCode(node, "EC2100");
            CmdHelper.sendMessage(_slot, 0, node);
        }

        @Override
        public void onCancel(PlatformType platform_type) {
            //微信三方登录授权失败
            TreeNode node = new TreeNode();
            UtilsField.setRetCode(node, "EC2100");
            CmdHelper.sendMessage(_slot, 0, node);
        }
    }

    /**
     * Decodes a raw resource as RGB_565, which takes 2 bytes per pixel instead of 4 for ARGB_8888.
     * For example, a 100x100 icon needs 20,000 bytes rather than 40,000.
     */
    private Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }

    /**
     * Always returns 0, and an unrecognised method does nothing. The slot is answered later by the
     * listeners or handlers, but the share branches never answer it.
     */
    @Override
    public int execute(TreeNode cmd, TreeNode data, int slot, int mode) {
        String method = cmd.get("method");
        String mode_bind = cmd.get("mode");
        String key = cmd.get("info");
        _slot = slot;
        _cfg = cmd;
        if (method.equals("bind")) {
            MyApplication.getInstance().getSocialApi().doOauthVerify(
                    ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
        } else if (method.equals("login")) {
            // "login" differs from "bind" only by first recording the login channel as "wx".
            UtilsApp.gsSwap().set("third.chnl", "wx");
            MyApplication.getInstance().getSocialApi().doOauthVerify(
                    ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
        } else if (method.equals("miniapp")) {
            String serial = cmd.get("appid");
            // The mini program id comes from the app configuration, not from the command. The
            // command's "appid" is read into serial.
            String appid = UtilsApp.gsAppCfg().get("application.wxapp.orid");
            // When the command names a "session_trans" path, the share details come from that
            // transaction node; otherwise they come from the data passed in.
            TreeNode tmp = _cfg.get("session_trans").isEmpty() ? data : UtilsApp.gsTrans().node(_cfg.get("session_trans"));
            // With uid "u1", tid "t9" and no "url" in the command, this gives
            // Server.getWxMinAuth() + "?uid=u1&tid=t9". A non-empty "url" replaces only the part
            // before the "?".
            String webpageUrl = cmd.get("url").isEmpty() ? Server.getWxMinAuth() + "?" + "uid=" + UtilsField.uid() + "&tid=" + tmp.get("tid") : cmd.get("url") + "?" + "uid=" + UtilsField.uid() + "&tid=" + tmp.get("tid");

            String title = Lang.get("lang.third.auth.auth_car") + tmp.get("dev_name") + Lang.get("lang.third.auth.auth_exp");
            // The description reads "<prefix><begin>-<end>", with both times formatted by the
            // pattern "Y-m-d h:i:s".
            String description = Lang.get("lang.third.auth.vecl_exp") + DateTime.format(tmp.get("auth_begin"), "Y-m-d h:i:s", 0) + "-" +
                    DateTime.format(tmp.get("auth_end"), "Y-m-d h:i:s", 0);

            ShareMiniProgram shareMedia = new ShareMiniProgram();
            shareMedia.setTitle(title);
            shareMedia.setAppid(appid);
            // The mini program path always takes "code" from data, even when tmp came from
            // session_trans.
            shareMedia.setParam("/pages/tab/ctrl?a_c=" + data.get("code"));
            shareMedia.setDescription(description);
            shareMedia.setWebPageUrl(webpageUrl);
            // The thumbnail is the main activity's icon resource, decoded by readBitMap.
            shareMedia.setThumb(readBitMap(MyApplication.getInstance(), ConfigActivity._mainActivity.getIcon()));

            MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(),
                    PlatformType.WEIXIN, shareMedia, new MyShareListener());
        } else if (method.equals("share")) {
            String encodeTitle = Lang.get("lang.third.share.normal.title");
            String encodeDescription = Lang.get("lang.third.share.normal.desc");
            String webpageUrl = Lang.get("");
            // The share link is the localized URL prefix followed by the user id. It replaces the
            // value assigned on the line above.
            webpageUrl = Lang.get("lang.third.share.normal.url") + UtilsField.uid();

            ShareWebMedia shareMedia = new ShareWebMedia();
            shareMedia.setTitle(encodeTitle);
            shareMedia.setDescription(encodeDescription);
            shareMedia.setWebPageUrl(webpageUrl);
            shareMedia.setThumb(readBitMap(MyApplication.getInstance(), ConfigActivity._mainActivity.getIcon()));

            MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(),
                    PlatformType.WEIXIN, shareMedia, new MyShareListener());
        } else if (method.equals("shareaddr")) {
            TreeNode tmp = UtilsField.curdev();
            // The command's "info" value is a key prefix. For example, info "lang.x" reads
            // "lang.x.title", "lang.x.desc" and "lang.x.url".
            String encodeTitle = Lang.get(key + ".title");
            String encodeDescription = Lang.get(key + ".desc");
            String webpageUrl = Lang.get("");
            webpageUrl = Lang.get(key + ".url") + UtilsField.uid();
            // Without a current device, the method returns before anything is shared.
            if (tmp == null) return 0;
            // When the device has a last known address, it is appended after a colon to the
            // description.
            if (!tmp.get("lloc.addr").isEmpty()) {
                encodeDescription += ":" + tmp.get("lloc.addr");
            }
            //高德导航
            try{
                // Builds a map navigation link. Longitude and latitude are formatted to six
                // decimals and URL-encoded together, so lng 113.5 and lat 22.25 give
                // dest=113.500000%2C22.250000. destName is appended without encoding.
                webpageUrl = "https://m.amap.com/navi/?dest=" + URLEncoder.encode(
                        String.format("%.6f,%.6f",
                        tmp.getDouble("lloc.lng"), tmp.getDouble("lloc.lat")), "UTF-8")
                        + "&destName=" + UtilsField.getTName(tmp)
                        + "&hideRouteIcon=1" + "&key=YOUR_AMAP_KEY";
            }catch (UnsupportedEncodingException e) {
                // If encoding throws, webpageUrl keeps the localized URL plus uid set above.
                e.printStackTrace();
            }

            ShareWebMedia shareMedia = new ShareWebMedia();
            shareMedia.setTitle(encodeTitle);
            shareMedia.setDescription(encodeDescription);
            shareMedia.setWebPageUrl(webpageUrl);
            shareMedia.setThumb(readBitMap(MyApplication.getInstance(), ConfigActivity._mainActivity.getIcon()));

            MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(),
                    PlatformType.WEIXIN, shareMedia, new MyShareListener());
        } else if (method.equals("pay")) {

        }
        return 0;
    }

    /**
     * Reads the method from the _cfg that execute saved, not from the cmd argument passed in.
     */
    @Override
    public void finish(TreeNode cmd, TreeNode data) {
        String method = _cfg.get("method");
        String mode = _cfg.get("mode");
        if (method.equals("bind")) {
        } else if (method.equals("login")) {
        } else if (method.equals("share")) {
        } else if (method.equals("pay")) {
        }
    }

    @Override
    public String type() {
        return "fldcmp";
    }

}/*end classActionThirdWexin*/
