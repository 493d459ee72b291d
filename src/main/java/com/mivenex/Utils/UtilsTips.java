/*
 * Shows a short tip dialog with an icon and text over the current top activity. The dialog closes
 * after two seconds or when hideTips is called. A single static dlg holds the dialog on screen:
 * showTips replaces it, hideTips clears it, and the timed dismiss closes only the dialog it was
 * scheduled for. Showing and hiding run on the main looper.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.core.R;

import java.util.Timer;

public class UtilsTips {
    private ImageView _img;
    private TextView _tiptext;
    private RelativeLayout _root;
    /**
     * Main-thread handler for static hides; showTips also uses it as a lock.
     */
    static Handler _hp2 = new Handler(Looper.getMainLooper());

    private View _v;
    Activity _act;
    Handler _hp = new Handler(Looper.getMainLooper());
    Handler _hp3 = new Handler(Looper.getMainLooper());

    public UtilsTips(Activity context){
        this._act = context;
    }

    private Timer _timer;
    /**
     * Can be called from any thread; off the main thread, the dismiss is posted to the main
     * looper.
     */
    public static void hideTips() {
        if(Utils.isInMainThread())
            hideTips2();
        else
            _hp2.post(new Runnable() {
                @Override
                public void run() {
                    hideTips2();
                }
            });
    }

    private static Dialog dlg = null;
    /**
     * Exceptions from dismiss are ignored; if dismiss throws, dlg stays set.
     */
    private static void hideTips2() {
        if(dlg!=null) {
            try {
                dlg.dismiss();
                dlg = null;
            }catch (Exception e) {}
        }
    }

    /**
     * 显示提示对话框
     */
    public static void showTips(String tipText, String icon){
        // Nothing is shown when no activity is on top.
        if(ConfigActivity.topActivity() == null)
            return;
        synchronized (_hp2) {
            try {
                // Any previous tip is dismissed first so that dlg tracks only one dialog; this
                // dismiss runs on the caller's thread.
                if(dlg!=null) {
                    dlg.dismiss();
                    dlg = null;
                }

                try {
                    UtilsTips loadingUtilsTips = new UtilsTips(ConfigActivity.topActivity());
                    // The new dialog is recorded in dlg so that hideTips and the timed dismiss can
                    // find it.
                    dlg = loadingUtilsTips.createLoadingDialog(tipText, icon);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Dialog createLoadingDialog(String msg, String icon) {
        _v = LayoutInflater.from(_act).inflate(
                R.layout.dialog_tips, null);
        _root = (RelativeLayout) _v.findViewById(R.id.dialog_view);
        LinearLayout _layout = (LinearLayout) _v
                .findViewById(R.id.dialog_loading_view);// 加载布局
        LinearLayout _layout2 = (LinearLayout) _v
                .findViewById(R.id.dialog_loading);// 加载布局

        _img = (ImageView) _v.findViewById(R.id.img);// 提示图片
        _tiptext = (TextView) _v.findViewById(R.id.tipTextView);// 提示文本

        // The icon is read from assets through the main activity rather than through _act.
        _img.setImageDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, icon));
        _tiptext.setText(msg);// 设置加载信息
        // With the "white" tips setting, the text color and background layer come from the app
        // configuration.
        if(UtilsApp.gsAppCfg().get("application.system.tips").equals("white")) {
            _tiptext.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.tips.text.color")));
            _layout2.setAlpha(1.0f);
            _layout2.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.tips.layer")));
        }
        final Dialog loadingUtilsTips = new Dialog(_act,
                R.style.MyDialogStyle);// 创建自定义样式dialog
        loadingUtilsTips.setCancelable(false);// 不可以用“返回键”取消
        loadingUtilsTips.setCanceledOnTouchOutside(false);//触摸屏幕也不取消提示
        loadingUtilsTips.setContentView(_root, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局

        Window window = loadingUtilsTips.getWindow(); // 得到对话框
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER); // 设置重力
        window.setAttributes(wl);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        // 设置弹出动画
        _hp.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingUtilsTips.show();
                    _hp3.postDelayed(new Runnable() {
                        public void run() {
                            // Closes this dialog only if it is still the current one. A tip
                            // replaced within the 2 s is not hidden by the older timer, and a
                            // newer tip's dlg is left alone.
                            if(dlg!=null && dlg == loadingUtilsTips) {
                                try {
                                    loadingUtilsTips.dismiss();
                                    dlg = null;
                                }catch (Exception e) {}
                            }
                        }
                    }, 2000);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return loadingUtilsTips;
    }
    private long currentTime = 0;



}
