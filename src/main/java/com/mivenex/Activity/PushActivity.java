/*
 * Hosts one controller-driven screen chosen by the widget, layout and controller names passed in
 * the launching intent. onCreate only reads those names and optionally sets up edge-to-edge
 * drawing. The first onResume inflates the layout, creates the controller and attaches it. Later
 * lifecycle callbacks forward to the controller and start or stop the periodic device query.
 * Methods marked for JavaScript run on the WebView's binder thread, so each one hands its work to
 * the UI thread with runOnUiThread.
 */
package com.mivenex.Activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class PushActivity extends ConfigActivity {

    /**
     * Request code checked in onActivityResult to route a picked file to _fileCall.
     */
    public final static int RESULT_FILE = 256;
    public final static int RESULT_OTHER = 512;
    static Runnable _r;
    static Handler _h = new Handler(Looper.getMainLooper());
    /**
     * One-shot: tapping the tips view sends message 0 and then clears it, so a second tap notifies
     * nobody.
     */
    static Handler _htips = null;
    boolean _resume = false;
    String _swidget;
    String _slayout;
    String _scontrol;
    public boolean _inited = false;
    private static final String DECODED_CONTENT_KEY = "codedContent";
    public WebView _webview;
    /**
     * Static, so the file-pick callback survives across instances until it is replaced.
     */
    public static FileSelectUtils.Call _fileCall;
    Handler _hp = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the translucent flags and requests stable, fullscreen, hide-navigation layout so
        // content is drawn behind the status and navigation bars, which are then made transparent.
        if (ScreenUtil.showFullScreen()) {
            Window window = getWindow();
            //取消设置透明状态栏，使ContentView内容不再覆盖状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(flag);
            //需要设置这个flag contentView才能延伸到状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor and setNavigationBarColor exist only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            registerNavigationBarObserver();
        }
        Intent intent = getIntent();
        _swidget = intent.getStringExtra("widget");
        _slayout = intent.getStringExtra("layout");
        _scontrol = intent.getStringExtra("controller");
        // An empty layout name falls back to the config key built from the widget, e.g. widget
        // "home" reads "home.layout".
        if (_slayout.isEmpty()) {
            _slayout = UtilsApp.gsAppCfg().get(_swidget + ".layout");
        }
        // Show activity
        ControllerHelper.showActivity(this);
    }

    private void registerNavigationBarObserver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The "navigationbar_is_min" setting is read from Settings.System before API 21 and
            // from Settings.Global after, and the observer below uses the same split.
            getContentResolver().registerContentObserver(Settings.System.getUriFor("navigationbar_is_min"), true, mNavigationBarObserver);
        } else {
            getContentResolver().registerContentObserver(Settings.Global.getUriFor("navigationbar_is_min"), true, mNavigationBarObserver);
        }
    }

    /**
     * Created in a field initializer, so it exists before onCreate registers it. Its Handler binds
     * to the looper of the constructing thread.
     */
    private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int isMin = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // A missing setting reads as 0.
                isMin = android.provider.Settings.System.getInt(getContentResolver(), "navigationbar_is_min", 0);
            } else {
                isMin = android.provider.Settings.Global.getInt(getContentResolver(), "navigationbar_is_min", 0);
            }
            Log.e("aaa", "onChange: " + isMin);
            gsNavigationBarIsMin = isMin;
        }
    };

    /**
     * Runs once, from the first onResume. Views must be found after setContentView inflates them,
     * and init needs those views. _loaded stops later resumes from rebuilding.
     */
    private void initMain() {
        setContentView(R.layout.fragment_push);
        findView();
        init();
        initView();
        _loaded = true;
    }

    private void findView() {
        _root = (RelativeLayout) findViewById(R.id.root);
        _main = (RelativeLayout) findViewById(R.id.main);
        _login = (RelativeLayout) findViewById(R.id.login);
        _pop = (RelativeLayout) findViewById(R.id.pop);
        _tips = (TextView) findViewById(R.id.tips);
        _map = findViewById(R.id.map);
        _push = (RelativeLayout) findViewById(R.id.pushctl0);
    }

    private void init() {
        _login.setVisibility(View.GONE);
        _pop.setVisibility(View.GONE);
        _tips.setVisibility(View.GONE);
        _main.setVisibility(View.VISIBLE);
        _tips.setClickable(true);
        // Each tips style is applied only when its config key exists; otherwise the layout's own
        // style stays.
        if (UtilsApp.gsAppCfg().has("widget.root.tips.layer"))
            _tips.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.tips.layer")));
        if (UtilsApp.gsAppCfg().has("widget.root.tips.color"))
            _tips.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.tips.color")));
        _tips.setOnClickListener(tipsClick);
        _inited = true;
        // Create controller
        _ctrl = ControllerHelper.createControler(_scontrol, _swidget, this);
        // View
        if (_ctrl != null) {
            _main.addView(_ctrl);
            // Only set up when a controller was created.
            _ctrl._activity = this;
            // Init addition
            _ctrl.viewDidAppear();
        }
    }

    View.OnClickListener tipsClick = new View.OnClickListener() {
        @Override
        public void onClick(View p1) {
            if (_htips != null) {
                _htips.sendEmptyMessage(0);
                _htips = null;
            }
            hideTips(true);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("devMainActivity", "onResume");
        // A waiting dialog left from the previous screen is dismissed on return.
        UtilsDialog.hideWaiting();
        // Show page
        if (!_loaded) {
            initMain();
        }
        // Check thread
        CmdHelper.restartCheck();
        // Check login
        if (_inited && _root != null) {
            _resume = true;
            checkLogin(true);
        }
        // Controller
        if (_ctrl != null) {
            _ctrl.viewDidAppear();
            _ctrl.onResume();
        }
        // Query status
        if (_updst != 0) {
            setDevQuery(_updst);
            startDevQuery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Controller
        if (_ctrl != null) {
            _ctrl.viewDidDisappear();
            _ctrl.onPause();
        }
        // Leave time
        try {
            // The leave time is stored on the main activity; if none is set, the
            // NullPointerException is swallowed and no time is recorded.
            ConfigActivity._mainActivity._leaftime = System.currentTimeMillis();
        } catch (NullPointerException e) {
        }
        // Query status
        if (_updst != 0) {
            stopDevQuery();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the pop layer is visible, any key closes it and is consumed.
        if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
            removeWidget();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The map controller takes priority over the page controller. When the controller has
            // nothing left to pop, the controller stack itself is popped.
            if (_mapctrl != null) {
                if (!_mapctrl.popController()) {
                    ControllerHelper.popControler(true);
                }
            } else if (_ctrl != null) {
                if (!_ctrl.popController()) {
                    ControllerHelper.popControler(true);
                }
            }
            // Back is always consumed here, even with no controller, so it never reaches the
            // default finish.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mNavigationBarObserver);
        if (_mapctrl != null) {
            _mapctrl.onDestroy();
        }
    }

    @Override
    public void setCallView(IViewCreator callView) {
        _callView = callView;
    }

    @Override
    public void invCallView(String value) {
        // One-shot: the value is delivered once and the target cleared, so further values are
        // dropped until setCallView is called again.
        if (_callView != null) {
            _callView.setField(value);
            _callView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("devonActivityResult", "@Override");
        // Only a successful file-pick result is handled. Data without a Uri is reported to the
        // callback as null.
        if (requestCode == RESULT_FILE && resultCode == RESULT_OK) {
            Uri result = intent.getData();
            if (result != null) {
                if (_fileCall != null) {
                    _fileCall.onFileSelect(result);
                }
            } else {
                _fileCall.onFileSelect(null);
            }
        }
    }

    /**
     * 权限处理
     *
     * @param requestCode  请求码
     * @param permissions  请求的权限名称
     * @param grantResults 权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base handler is invoked only from API 21.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @JavascriptInterface
    public void actionFromJsScanCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsShowLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilsDialog.showWaiting();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilsDialog.hideWaiting();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsCloseWnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void actionFromJsCloseWnd(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hClose is passed as the alert's handler, and any message it gets finishes the
                // activity.
                UtilsDialog.showAlert(title, msg, Lang.get("lang.common.ok"), hClose);
            }
        });
    }

    Handler hClose = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    @Override
    @JavascriptInterface
    public void actionFromJsGetSwap(final String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webview != null) {
                    // Replies by calling the page's setSwap(key, value). "llat" and "llng" come
                    // from the runtime location values and other keys from the swap store. For
                    // example, "llat" with 31.2 loads javascript:setSwap('llat','31.2').
                    if (key.equals("llat")) {
                        _webview.loadUrl("javascript:setSwap('" + jsEscape(key) + "','" + jsEscape(UtilsApp.gsRuntime().get("location.phlat")) + "')");
                    } else if (key.equals("llng")) {
                        _webview.loadUrl("javascript:setSwap('" + jsEscape(key) + "','" + jsEscape(UtilsApp.gsRuntime().get("location.phlng")) + "')");
                    } else {
                        _webview.loadUrl("javascript:setSwap('" + jsEscape(key) + "','" + jsEscape(UtilsApp.gsSwap().get(key)) + "')");
                    }
                }
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String jsEscape(Object value) {
        // String.valueOf turns a null value into the text "null".
        String s = String.valueOf(value);
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onNavigationBarStatusChanged() {

    }

    // 固定的一个写法。防止系统回收
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three names are all the screen needs to rebuild itself after the process is
        // recreated.
        outState.putString("_swidget", _swidget);
        outState.putString("_slayout", _slayout);
        outState.putString("_scontrol", _scontrol);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate but before onResume, so the restored names override the
        // intent's values before initMain uses them.
        _swidget = savedInstanceState.getString("_swidget");
        _slayout = savedInstanceState.getString("_slayout");
        _scontrol = savedInstanceState.getString("_scontrol");
    }

    @Override
    public int getIcon() {
        return R.drawable.loading;
    }
}
