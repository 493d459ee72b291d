/*
 * Hosts the shared screen frame for the app's pages: static layout metrics, a stack of
 * ConfigController views pushed over the main screen, a login overlay, a single pop-up widget and
 * a timed tip banner. Pushed controllers go into the _push container and the static _ctrls list.
 * Login-type titles are sent to the _login overlay instead. Popping the last one shows _main again
 * and re-runs checkLogin, which picks a lock or login page from app config and the stored user
 * fields. A repeating main-thread timer (_hp2/_hpr) queries device state while the user is logged
 * in, and methods marked for JavaScript forward page requests onto the UI thread.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionThirdWexin;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLoding;
import com.mivenex.Utils.WebUtils;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;
import com.mivenex.payment.WXPayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for global layout so subclasses get onNavigationBarStatusChanged, but only after the
 * runnable posted in onCreate has set mLayoutComplete; layout passes before that are ignored.
 */
public class ConfigActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    // 应用可用高度
    public static int     _app_height;
    // 屏幕高度
    public static int     _screen_height;
    // 状态栏高度
    public static int     _sttop;
    // 导航栏高度
    public static int _nav_height;
    // 屏幕宽度
    public static int _width;
    // 主预留高度
    public static int     _tabform_height2;
    /**
     * Only saved and restored with the other metrics below; nothing in this class assigns them
     * otherwise.
     */
    public static int     _twidth;
    public static int     _theight;
    // 按钮组
    public static TreeNode _tcfg;
    // 主Activity
    public static MainActivity _mainActivity;
    // 顶层Activity
    static public ConfigActivity _topActivity;

    /**
     * _activity is set to this in onCreate; popController, showLogin and lockView return early
     * while it is null.
     */
    public Context _context;
    public Bundle  _savedInstanceState;
    public ConfigActivity _activity;

    public TabRelativeLayout _layout0;
    public TabRelativeLayout _layout1;
    public TabRelativeLayout _layout2;
    public TabRelativeLayout _layout3;
    public TabRelativeLayout _layout4;
    public TabRelativeLayout _layout5;

    /**
     * _main is shown again when the stack empties, _push holds stacked controllers, _pop holds one
     * widget, _login holds one login-type controller and _tips is the tip banner.
     */
    public RelativeLayout _main;
    public RelativeLayout _tabbg;
    public RelativeLayout _tab;
    public RelativeLayout _pop;
    public RelativeLayout _push;
    public RelativeLayout _login;
    public TextView       _tips;

    public RelativeLayout _root;
    public TabRelativeLayout _lmap;
    public View           _map;
    public ConfigController _ctrl;
    /**
     * _ctrlpop is the open widget in _pop; _ctrlpush is the topmost pushed controller or the
     * controller shown in the login overlay.
     */
    protected ConfigController _ctrlpop;
    protected ConfigController _ctrlpush;
    // 离开前台的时间
    public long		     _leaftime = 0;
    // 自定义窗口
    protected static List<ConfigController> _ctrls = new ArrayList<ConfigController>();

    public List<TabRelativeLayout> _used = new ArrayList<TabRelativeLayout>();
    public List<TabRelativeLayout> _unused = new ArrayList<TabRelativeLayout>();
    public void resetUI() {
        _used.clear();
        _unused.clear();
    }

    public static File _avatarPath;
    public FrameLayout framelayout;

    public ConfigController _mapctrl;
    // 地图类型
    public String _maptype = "";

    public IViewCreator _callView;
    public void setCallView(IViewCreator callView) {
        _callView = callView;
    }
    /**
     * One-shot: the value goes to the registered view, and then the reference is dropped so a
     * later scan result cannot reach the same view again.
     */
    public void invCallView(String value) {
        if (_callView != null) {
            _callView.setField(value);
            _callView = null;
        }
    }
    /**
     * checkLogin consumes _resume: when it is set and the check continues, it is cleared and
     * PayUtils.checkExpire runs once. checkShowLogin acts only once _loaded is true.
     */
    public boolean _resume = false;
    public boolean _loaded = false;
    public boolean isForceground(){
        return _forceground;
    }
    /**
     * True from onResume until onPause, and also cleared by the Home key broadcast.
     */
    public boolean _forceground = false;

    public static int appheight(){
        return  _app_height;
    }
    /**
     * Subtracts only the navigation bar, not the status bar as _app_height may. For example, a
     * 2340 screen with a 126 nav bar gives 2214.
     */
    public static int formheight(){
        return  _screen_height - _nav_height;
    }


    /**
     * Computed in reinitSize: either the whole app height or the app height minus the main tab
     * bar.
     */
    public static int tabFormheight(){
        return  _tabform_height2;
    }
    /**
     * Fades from 0.2 to full opacity over 500 ms. Fill before and after keep the start alpha
     * before it runs and the end alpha after it finishes.
     */
    public static Animation getShowAlphaAnimation() {
        AlphaAnimation mHiddenAction = new AlphaAnimation(0.2f, 1.0f);
        mHiddenAction.setDuration(500);
        mHiddenAction.setFillAfter(true);
        mHiddenAction.setFillBefore(true);
        mHiddenAction.setRepeatCount(0);
        return mHiddenAction;
    }

    /**
     * Mirror of the show fade: from full opacity to 0.2, and the view keeps the 0.2 alpha after
     * the animation ends.
     */
    public static Animation getHideAlphaAnimation() {
        AlphaAnimation mHiddenAction = new AlphaAnimation(1.0f, 0.2f);
        mHiddenAction.setDuration(500);
        mHiddenAction.setFillAfter(true);
        mHiddenAction.setFillBefore(true);
        mHiddenAction.setRepeatCount(0);
        return mHiddenAction;
    }

    /**
     * X offsets are relative to the view's own width: it starts one width to the right and slides
     * to its place, which gives the push-in effect.
     */
    public static Animation getShowAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Slides from its place to one width to the right; used when a pushed controller or the login
     * overlay is dismissed.
     */
    public static Animation getHideAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Slides one width to the left, out of view.
     */
    public static Animation getHideMainAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    public static Animation getShowMainAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Same values as getHideAnimation: from 0 to one width to the right.
     */
    public static Animation getLeftHideMainAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Starts one width to the left and slides into place.
     */
    public static Animation getLeftShowMainAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * Y runs from -1 to 0 of the view's height, so the view drops down from above; 390 ms, shorter
     * than the slide animations.
     */
    public static Animation getPopDownAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(390);
        return mHiddenAction;
    }

    /**
     * Y runs from 1 to 0, so the view rises into place from one height below.
     */
    public static Animation getPopUpAnimation() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(390);
        return mHiddenAction;
    }
    
    /**
     * Falls back to the main activity, and returns null if neither is set.
     */
    public static ConfigActivity topActivity(){
        if (_topActivity != null)
            return _topActivity;
        return _mainActivity;
    }

    public View getMapView() {
        return _map;
    }

    /**
     * 1 makes devQruery ask for device status, 2 asks for the device map, and any other value asks
     * for neither. setDevQuery also runs one query at once.
     */
    public int _updst = 0;
    Handler _hp2=null;
    Runnable _hpr=null;
    public void setDevQuery(int updst) {
        _updst = updst;
        devQruery();
    }
    public int gsNavigationBarIsMin = 0;

    public ConfigActivity(){
    }

    private UtilsLoding _loading = null;

    /**
     * Static main-looper handler shared by all instances; it carries the tip auto-hide timer _r.
     */
    static Handler _h = new Handler(Looper.getMainLooper());
    public View.OnClickListener tipsClick = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            // Tells the tip's owner it was tapped (message 0) and clears _htips, so a pending
            // timer whose handler was non-null no longer matches and stays silent.
            if (_htips != null) {
                _htips.sendEmptyMessage(0);
                _htips = null;
            }
            hideTips(true);
        }
    };

    // 根布局是否已加载完成
    private boolean mLayoutComplete = false ;
    /**
     * Runs on the top activity's UI thread. It removes the top controller and calls
     * viewDidDisappear before removal, then either restores the main screen or brings the next
     * controller forward.
     */
    public void popController(final boolean Animated) {
        topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_activity == null||_login == null)
                    return;
                boolean _lock = false;
                // About to pop the last controller, so the main menu is unlocked again.
                if (_ctrls.size() <= 1 && _mainActivity != null)
                    _mainActivity.lockMenu(false);
                if (_login.getVisibility() == View.VISIBLE) {
                    // While not logged in, the login overlay may only be closed when the
                    // controller on top is a form page. In that case _lock makes the code below
                    // send a new login once the pop is done.
                    if (UtilsField.login()<=0){
                        // 未登录时只有表单页可以关闭登录界面,关闭后重新登录
                        if (_ctrlpush == null || !_ctrlpush._title.equals("FormController"))
                            return;
                        _lock = true;
                    }

                    if (Animated) {
                        _login.startAnimation(getHideAnimation());
                        _login.setVisibility(View.GONE);
                    } else {
                        _login.setVisibility(View.GONE);
                    }
                }
                // Cleared here and reassigned to the new top below if the stack is not empty.
                if (_ctrlpush != null) _ctrlpush = null;

                int _ct = _ctrls.size() - 1;
                if (_ct < 0)
                    return;
                // 已退出主页面
                if (_mainActivity==null)
                    return;
                ConfigController _control = _ctrls.get(_ct);
                _control.getTitle();

                // 启动.结束动画
                if (Animated) {
                    _control.startAnimation(getHideAnimation());
                }
                _control.viewDidDisappear();
                _push.removeView(_control);
                _ctrls.remove(_ct);
                _control.setVisibility(View.GONE);
                // Stack is empty: show the main screen, fire its appear hook and re-check login,
                // which may bring the login overlay back.
                if (_ctrls.size() == 0) {
                    _main.setVisibility(View.VISIBLE);
                    viewDidAppear();
                    checkLogin(false);
                } else {
                    // The next controller down becomes the top and gets its appear hook.
                    _ct = _ctrls.size() - 1;
                    _ctrlpush = _ctrls.get(_ct);
                    _ctrlpush.viewDidAppear();
                    // 隐藏键盘
                    View view = _mainActivity.getWindow().peekDecorView();
                    if(view != null){
                        InputMethodManager inputmanger = (InputMethodManager)_mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user
                        // opened explicitly is left shown.
                        inputmanger.hideSoftInputFromWindow(view.getApplicationWindowToken(),2);
                    }
                    if (_lock)
                        SendAction.login();
                }
            }
        });
    }

    /**
     * Adds a controller on top of the stack with a slide-in. Login-type pages are sent to the
     * login overlay of the top activity instead and never enter _ctrls.
     */
    public void pushController(ConfigController ctl, boolean on_Animated) {
        if (_push == null)
            return;
        // 已退出主页面
        if (_mainActivity==null)
            return;
       _mainActivity.closeMenu();
        _mainActivity.closeMenu();
        String title = ctl.getTitle();
        // 登录类页面走登录层
        if (title.equals("LoginController")||
                title.equals("RegisgerController")||
                title.equals("UnLockController")||
                title.equals("DrawLock")||
                title.equals("NumberLock")||
                title.equals("ResetPaswdController")||
                title.equals("UnLockNumberController")){
            topActivity().showLogin(ctl, on_Animated);
            return;
        }
        ctl._activity = this;
        _push.addView(ctl);
        ctl.startAnimation(getShowAnimation());
        ctl.viewDidAppear();
        // A clickable controller consumes touches, so taps do not fall through to the views
        // beneath it.
        ctl.setClickable(true);
        _ctrlpush = ctl;
        // 保存状态
        _ctrls.add(ctl);
        // Only the first push hides the main screen and locks the menu. For example, pushing A
        // then B gives _ctrls [A, B] and locks once.
        if (_ctrls.size() == 1) {
            _mainActivity.viewDidDisappear();
            _mainActivity.closeMenu();
            _mainActivity.lockMenu(true);
        }
    }
    /**
     * Replaces the login overlay's content with ctl after closing any open widget. If the current
     * top is a register or reset-password page, it returns so that page is not replaced.
     */
    public void showLogin(ConfigController ctl, boolean on_Animated){
        if (_activity == null)
            return;
        removeWidget();
        ctl._activity = this;
        // 判断是否已经跳转
        if (_ctrlpush != null) {
            String title = _ctrlpush.getTitle();
            if (title.equals("LoginController")||
                    title.equals("RegisgerController")||
                    title.equals("UnLockController")||
                    title.equals("DrawLock")||
                    title.equals("NumberLock")||
                    title.equals("ResetPaswdController")||
                    title.equals("UnLockNumberController")) {

                if (title.equals("ResetPaswdController")
                    ||title.equals("RegisgerController")
                )
                    return;
            }
        }
        if (_login == null)
            return;
        ctl.viewDidAppear();
        _ctrlpush = ctl;
        // 显示
        _login.removeAllViews();
        _login.addView(ctl);
        _login.setVisibility(View.VISIBLE);
        if (_mainActivity != null){
            _mainActivity.lockMenu(true);
        }
    }

    /**
     * Static, so a newer tip from any instance supersedes the older one's handler and timer.
     */
    static Handler _htips = null;
    static Runnable _r = null;
    /**
     * Shows a message in the tip banner. The previous owner's handler gets -1, the old timer is
     * cancelled, and if delayOut is positive the tip hides itself after that many milliseconds and
     * sends 1 to h. With delayOut of 0 or less it stays until tapped.
     */
    public void showTips(final String _msg,final Handler h,final int delayOut) {
        if (_tips == null)
            return;
        topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _tips.setVisibility(View.GONE);
                _tips.setText(_msg);
                _tips.setVisibility(View.VISIBLE);
                _pop.startAnimation(getPopDownAnimation());
                if (_htips != null) _htips.sendEmptyMessage(-1);
                _htips = h;
                if (_r != null)_h.removeCallbacks(_r);
                _r = new Runnable() {
                    @Override
                    public void run() {
                        // Acts only if no newer tip or tap has replaced _htips since this timer
                        // was armed.
                        if (h == _htips) {
                            hideTips(true);
                            if (h != null) h.sendEmptyMessage(1);
                        }
                    }
                };
                if (delayOut>0){
                    _h.postDelayed(_r,delayOut);
                }
            }
        });
    }

    /**
     * Hides the banner only if it is showing, so repeated calls do not replay the rise animation.
     */
    public void hideTips(boolean _Animated) {
        if (_tips.getVisibility() != View.GONE) {
            _tips.setVisibility(View.GONE);
            if (_Animated)
                _tips.startAnimation(getPopUpAnimation());
        }
    }

    // 添加弹出窗口
    public void addWidget(final ConfigController ctl, final boolean _Animated) {
        if (_ctrlpop != null) {
            String title = ctl.getTitle();
            if (title.equals(_ctrlpop.getTitle())) {
                _ctrlpop.viewDidDisappear();
                _ctrlpop = null;
                _pop.setVisibility(View.GONE);
                return;
            }
        }
        // 窗口已打开,.先结束
        if (_ctrlpop != null) {
            _ctrlpop.viewDidDisappear();
            _ctrlpop = null;
            _pop.setVisibility(View.GONE);
        }
        _pop.removeAllViews();
        _pop.addView(ctl);
        ctl.viewDidAppear();
        _pop.setVisibility(View.VISIBLE);
        if (_Animated) {
            Animation anim = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_out);
            _pop.startAnimation(anim);
        }
        _ctrlpop = ctl;
    }

    /**
     * Plays the fade on _pop even when no widget was open.
     */
    public void removeWidget() {
        if (_ctrlpop != null) {
            _ctrlpop.viewDidDisappear();
            _ctrlpop.removeAllViews();
            _ctrlpop = null;
        }
        if (_pop != null) {
            _pop.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_in);
            _pop.startAnimation(anim);
        }
    }

    public void viewDidAppear(){

    }
    public void viewDidDisappear(){

    }
    /**
     * Clears the spinner and any widget, then pops the top controller with animation.
     */
    public void showMain() {
        hideWaiting();
        removeWidget();
        popController(true);
    }
    // 显示加载
    public void initLoadView() {
        // The loading helper is created on first use; hideWaiting below does not create it, so
        // hiding before any show is a no-op.
        if (_loading == null)
            _loading = new UtilsLoding(this);
        _loading.initLoadView();
    }
    public void initFlag() {
        if (_loading == null)
            _loading = new UtilsLoding(this);
        _loading.initFlag();
    }
    public void showWaiting() {
        if (_loading == null)
            _loading = new UtilsLoding(this);
        _loading.showWaiting();
    }
    public void hideWaiting() {
        if (_loading != null)
            _loading.hideWaiting();
    }
    public void addText(String tip) {
        if (_loading == null)
            _loading = new UtilsLoding(this);
        _loading.addText(tip);
    }




    /**
     * True only once the activity is initialised and the login overlay is visible; checkLogin uses
     * it to skip all checks while a login page is up.
     */
    public boolean lockView() {
        _used.size();
        if (_activity == null) return false;
        if (_login != null){
            if (_login.getVisibility() == View.VISIBLE)
            {
                return true;
            }
        }

        return false;
    }



    /**
     * Same visibility test as lockView but without requiring _activity to be set.
     */
    public boolean isLocked() {
        if (_login != null)
        {
            if (_login.getVisibility() == View.VISIBLE)
            {
                return true;
            }
        }
        return false;
    }

    public Class getMainClass(){
        return MainActivity.class;
    }

    // 检测有无登录,未登录时显示登录界面
    public boolean checkLogin(boolean Animated) {
        if (lockView()){
            return true;
        }
        // 进入登录界面时不做后续检查
        boolean _chk=true;

        int isjump = UtilsVar.payJump();
        // Returning from a payment jump: the flag is reset to "0", the user is marked logged in
        // and the payment response is processed.
        if (isjump>0){
            UtilsVar.setPayJump("0");
            UtilsField.setLogin(1);
            WXPayUtil.payRsp();
        }

        boolean _Logined = false;

        // With "application.sys.lockapp" equal to "0", a stored uid decides. For example, with
        // login 0, a non-empty uid and an empty pattern, the user is marked logged in and true is
        // returned. A pattern shows DrawLock instead, and no uid shows LoginController.
        if (UtilsApp.gsAppCfg().get("application.sys.lockapp").equals("0")){
            // 检查uid,为空无登入,不为空有pattern再滑动
            if (UtilsField.login() > 0){
                _Logined =true;
            }else{
                if (!UtilsField.uid().isEmpty()){
                    if (!UtilsField.pattern().isEmpty())
                        ControllerHelper.showLogin("DrawLock");
                    else{
                        UtilsField.setLogin(1);
                        _Logined =true;
                    }
                }else{
                    ControllerHelper.showLogin("LoginController");
                    _chk=false;
                }
            }

        }else{
            // Otherwise locCheckMode picks the lock: 1 with a pattern shows DrawLock, 2 with a
            // lock number shows NumberLock, and anything else shows the full login page.
            if (UtilsField.login()>0 || (_login != null && _login.getVisibility() == View.VISIBLE))
                _Logined =true;
            else{
                int kind = UtilsField.locCheckMode();
                if (kind == 1 && !UtilsField.pattern().isEmpty())
                    ControllerHelper.showLogin("DrawLock");
                else if (kind == 2 && !UtilsField.locknumber().isEmpty())
                    ControllerHelper.showLogin("NumberLock");
                else{
                    ControllerHelper.showLogin("LoginController");
                    _chk = false;
                }
            }
        }
        // _chk is false only when the full login page was shown. In that case neither the expiry
        // query after a payment jump nor the one-time resume expiry check runs.
        if (_chk){
            System.currentTimeMillis();
            UtilsVar.getLong("device.expquery");
            if (isjump>0){
                SendAction.devExpireQry(null);
            }
            if (_resume){
                _resume = false;
                PayUtils.checkExpire();
            }
        }
        return _Logined;
    }


    /**
     * Only acts when not logged in and after _loaded is set, and shows the license dialog when the
     * app config has that key.
     */
    public void checkShowLogin(){
        if (UtilsField.login()>0)
            return;
        if (_loaded)
        {
            checkLogin(false);
            if (UtilsApp.gsAppCfg().has("application.user.license")){
                UtilsDialog.showLience();
            }
        }
    }

    protected void onNavigationBarStatusChanged(){
    }
    public void onUpdateStatus(){

    }

    @Override
    public void onGlobalLayout() {
        if(!mLayoutComplete){
            return;
        }
        onNavigationBarStatusChanged();
    }
    /**
     * Tapping the widget container outside its content closes the widget. It must be called after
     * _pop is assigned, or no listener is set.
     */
    public void initView(){
        if( _pop!= null){
            _pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeWidget();
                }
            });
        }
    }
    public void openMenu(){

    }
    public void switchMenu(){

    }
    public void closeMenu(){

    }
    public void reshowMain(){

    }
    /**
     * Registers the system-dialog receiver, which is unregistered in onDestroy, and arms the
     * layout listener that stays idle until the posted runnable flips mLayoutComplete.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        _activity = this;
        _savedInstanceState = savedInstanceState;
        // 注册 Home 键监听,离开前台时记录时间并清除登录状态
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // 确定根容器布局加载完成
        FrameLayout mContent = (FrameLayout) this.findViewById(android.R.id.content);
        // 该 runnable 被调用后说明以上的布局已经加载完成
        mContent.post(new Runnable() {
            @Override
            public void run() {
                mLayoutComplete = true;
                Log.e("lzhonGlobalLayout", "content " + "布局完成");
            }
        });
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Arms the query loop once per start. The first run comes 10 s after the call, and each run
     * reschedules itself 6 s later before querying, so the times are 10, 16, 22 s and so on. It
     * queries only while logged in and not in the background.
     */
    public void poststCheck(){
        if( _hp2 == null) {
            _hp2 = new Handler(Looper.getMainLooper());
            _hpr= new Runnable() {
                @Override
                public void run() {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _hp2.postDelayed(_hpr, 6000);
                            if (UtilsField.login() > 0) {
                                if (!UtilsField.background()) {
                                    devQruery();
                                }
                            }
                        }
                    });
                }
            };
            _hp2.postDelayed(_hpr, 10000);
        }
    }

    /**
     * Does nothing without a stored uid. Otherwise it sends the query chosen by _updst and, when
     * appSave is "1", an app-settings save on every call.
     */
    public synchronized void  devQruery(){
        if (UtilsField.uid().isEmpty())
            return;
        if (_updst == 1) {
            SendAction.queryDevSt();
        } else if (_updst==2) {
            SendAction.queryDevMap();
        }
        if (UtilsVar.appSave().equals("1")){
            SendAction.appSetSave();
        }

    }
    public void startDevQuery(){
        synchronized(this) {
            poststCheck();
        }
    }
    /**
     * Nulls the handler and runnable so the next startDevQuery builds a fresh loop; onPause calls
     * this, and onResume does not restart it.
     */
    public void stopDevQuery(){
        synchronized(this) {
            if( _hp2 != null  && _hpr != null ) {
                _hp2.removeCallbacks(_hpr);
                _hp2 = null;
                _hpr = null;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // 重新计算激活窗口
        UtilsApp.checkWnd();
        // Shares this window's focus state app-wide after the active window has been recomputed.
        MyApplication.gsActive = hasFocus;
    }

    // 保存信息
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("lzhrestore", "onSaveInstanceState");
        MyApplication.getInstance().onSaveInstanceState(outState);
        outState.putInt("_iw", ConfigActivity._width);
        outState.putInt("_tabform_height2", ConfigActivity._tabform_height2);
        outState.putInt("_app_height", ConfigActivity._app_height);

        outState.putInt("_twidth", ConfigActivity._twidth);
        outState.putInt("_theight", ConfigActivity._theight);

    }

    // 恢复信息
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Puts the saved metrics back into the static fields, because a process restarted by the
        // system starts them at 0.
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("lzhrestore", "onRestoreInstanceState");
        MyApplication.getInstance().onRestoreInstanceState(savedInstanceState);
        ConfigActivity._width = savedInstanceState.getInt("_iw");
        ConfigActivity._tabform_height2 = savedInstanceState.getInt("_tabform_height2");
        ConfigActivity._app_height = savedInstanceState.getInt("_app_height");
        ConfigActivity._twidth = savedInstanceState.getInt("_twidth");
        ConfigActivity._theight = savedInstanceState.getInt("_theight");

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Closes this activity at moderate or complete memory trim levels; other levels are only
        // passed to the superclass.
        if (level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
            finish();
        }
    }

    /**
     * Measures the screen and stores the metrics in the statics. It needs _mainActivity with an
     * R.id.root view. The local _width shadows the static field, which is written through
     * this._width.
     */
    public void reinitSize(Activity activity) {
        int _height;
        int _width;
        int  _bot = ScreenUtil.getNavigationBarHeightIfRoom(this);
        int _top = ScreenUtil.getStatusBarHeight(this);
        _sttop = _top;
        _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
        View _v2 = _mainActivity.findViewById(R.id.root);
        // 有root
        _width = _v2.getRootView().getWidth();
        // Fallback chain: real screen height first; if that is 0 on API 26 or later, the root view
        // height; if either size is still not positive, the default display metrics.
        _height = ScreenUtil.getScreenRealHeight(this);
        if (_height==0  && Build.VERSION.SDK_INT >=26){
            _height = _v2.getHeight();
        }
        if (_height <= 0 || _width <= 0) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
             _width = outMetrics.widthPixels;
             _height = outMetrics.heightPixels;
        }
        _nav_height = _bot;
        _screen_height = _height;
        // For example, height 2340, nav bar 126 and status bar 72 without full screen give
        // _app_height = 2340 - 126 - 72 = 2142.
        _app_height = _height - _bot;
        this._width = _width;
        if (!ScreenUtil.showFullScreen()){
            _app_height-=_top;
        }
        UtilsVar.setWidth(ConfigActivity._width);
        UtilsVar.setHeight(ConfigActivity._app_height);
        UtilsVar.save();
        // 按钮组尺寸
        int tabheight =  _tcfg.get("tabheight").isEmpty()?-1:_tcfg.getInt("tabheight");
        if (tabheight == 0) {
            _tabform_height2 = _app_height;
        }else{
            int _all = _app_height;
            _tabform_height2 = (int) (_all - UtilsField.mainTabHeight(this));
        }

        Log.i("lzhreinitSize width", " width=" + ConfigActivity._width + "  height=" + ConfigActivity._app_height);

    }


    protected void onResume() {
        super.onResume();
        _forceground = true;
    }

    protected void onPause() {
        super.onPause();
        _forceground = false;
        stopDevQuery();
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so that case is ignored and teardown goes on.
            unregisterReceiver(mHomeKeyEventReceiver);
        } catch (IllegalArgumentException e) {

        }
        UtilsDialog.hideWaiting();
        if (_mapctrl!=null){
            _mapctrl.onDestroy();
        }
    }

    /**
     * Reacts to ACTION_CLOSE_SYSTEM_DIALOGS. The "homekey" reason clears the foreground flag,
     * records the leave time and logs out; "recentapps" does the same except for the foreground
     * flag. TextUtils.equals treats a null reason as no match.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    _forceground = false;
                    _leaftime = System.currentTimeMillis();
                    UtilsField.setLogin(0);
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    _leaftime = System.currentTimeMillis();
                    UtilsField.setLogin(0);
                }
            }
        }
    };

    public void onLowMemory() {
        super.onLowMemory();
    }

    public final String DECODED_CONTENT_KEY = "codedContent";
    /**
     * Any message pops the top controller with animation; it is passed to the alert in
     * actionFromJsCloseWnd(title, msg) as its callback.
     */
    Handler hClose = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            popController(true);
        }

    };

    private void initMain() {
    }
    public void lockMenu(boolean lock){
    }
    public int getIcon(){
        return R.drawable.loading;
    }
    /**
     * Only RESULT_FILE and request code 0 are handled in onActivityResult here.
     */
    public final static int REQUEST_CAPTURE = 200;
    public final static int REQUEST_PICK = 201;
    public final static int REQUEST_CROP_PHOTO = 202;
    public final static int READ_EXTERNAL_STORAGE_REQUEST_CODE = 203;
    public final static int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 204;
    public final static int RESULT_FILE = 256;
    public final static int RESULT_LOAC = 705;
    public final static int RESULT_OTHER = 272;

    public FileSelectUtils.Call _fileCall = null;

    /**
     * A file pick passes the chosen Uri, or null when none came back, to _fileCall. Request 0
     * carries a scanned code, which goes to the view registered via setCallView.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("lzhonActivityResult","@Override");
        if (requestCode == RESULT_FILE && resultCode == RESULT_OK) {
            // 走file回调
            Uri uri =data.getData();
            if(uri!=null){
                if (_fileCall!=null){
                    _fileCall.onFileSelect(uri);
                }
            }else{
                _fileCall.onFileSelect(null);
            }
        } else if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            // a scanned code goes to the view that started the scanner
            invCallView(data.getStringExtra(DECODED_CONTENT_KEY));
        }
    }


    @JavascriptInterface
    public void actionFromJsScanCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * JavaScript bridge calls arrive on a WebView thread, so each one hops onto the UI thread
     * before touching views.
     */
    @JavascriptInterface
    public void actionFromJsSaveImage(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 通过js下载图片
                WebUtils.url2bitmap(url);
            }
        });
    }

    @JavascriptInterface
    public void actionFromJsShowLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				showWaiting();
            }
        });
    }

    @JavascriptInterface
    public void actionFromJsHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				hideWaiting();
            }
        });
    }

    @JavascriptInterface
    public void actionFromJsCloseWnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popController(true);
            }
        });
    }

    /**
     * Shares a web page to WeChat, using the main activity's icon as the thumbnail; it needs
     * _mainActivity to be set.
     */
    @JavascriptInterface
    public void actionFromJsWecharShare(final String text, final String desc, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 分享网页到微信
                ShareWebMedia media = new ShareWebMedia();
                media.setTitle(text);
                media.setDescription(desc);
                media.setWebPageUrl(url);
                media.setThumb(Utils.readBitMap(MyApplication.getInstance(), _mainActivity.getIcon()));
                MyApplication.getInstance().getSocialApi()
                        .doShare(topActivity(), PlatformType.WEIXIN, media,
                        new ActionThirdWexin.MyShareListener());
            }
        });
    }

    /**
     * Shows an alert with an OK button; the top controller is popped only when the dialog notifies
     * hClose.
     */
    @JavascriptInterface
    public void actionFromJsCloseWnd(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilsDialog.showAlert(title, msg, Lang.get("lang.common.ok"), hClose);
            }
        });
    }

    public WebView _webview;

    // 转义后放入 js 单引号字符串
    private static String escapeJs(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Replies by calling the page's setSwap(key, value). "llat" and "llng" read the phone's
     * location from runtime state, and any other key reads the swap store. Nothing happens while
     * _webview is null.
     */
    @JavascriptInterface
    public void actionFromJsGetSwap(final String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( _webview != null)
                {
                    if (key.equals("llat")){
                        _webview.loadUrl("javascript:setSwap('" + escapeJs(key) + "','" + escapeJs(UtilsApp.gsRuntime().get("location.phlat")) + "')");
                    }else if (key.equals("llng")){
                        _webview.loadUrl("javascript:setSwap('" + escapeJs(key) + "','" + escapeJs(UtilsApp.gsRuntime().get("location.phlng")) + "')");
                    }
                    else {
                        _webview.loadUrl("javascript:setSwap('" + escapeJs(key) + "','" + escapeJs(UtilsApp.gsSwap().get(key)) + "')");
                    }
                }
            }
        });
    }
}
