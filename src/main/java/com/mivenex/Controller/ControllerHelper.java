package com.mivenex.Controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The screens of the app. Controllers are made by type name (the "controller" of a window or
 * action node) and shown as tabs of the main activity, pushed on its stack, in its login layer,
 * as a pop-up widget, or in a PushActivity of their own. It also carries the notices that
 * controllers registered for: data updates, command replies and triggers.
 */
public class ControllerHelper {
    static final String TAG = "ControllerHelper";

    /** Makes a controller of one type. */
    public interface CfgCreator {
        ConfigController create(Context context);
    }

    static TreeMap<String, CfgCreator> _creator = new TreeMap<String, CfgCreator>();
    static final List<ConfigController> _created = new ArrayList<>();
    static final List<ConfigController> _regs = new ArrayList<>();

    /** A form screen built from its window configuration, its fields showing the current device. */
    static class FormController extends ConfigController {
        FormController(Context context) {
            super(context);
        }

        @Override
        public void viewDidLoad() {
            findView();
            loadView(0);
            initFormTitleView();
            setBackground("form");
        }

        @Override
        /** The fields the device reports take its values; the others keep what the form holds. */
        public void refreshData(int type, TreeNode data) {
            TreeNode dev = UtilsField.curdev();
            if (dev == null)
                return;
            TreeNode fields = new TreeNode();
            ViewHelper.setField(_vid, fields);
            fields.copy(dev);
            ViewHelper.updateField(_vid, fields);
        }

        @Override
        public void viewDidAppear() {
            super.viewDidAppear();
            ViewHelper.viewDidAppear(_vid);
            refreshData(0, null);
        }

        @Override
        public void viewDidDisappear() {
            super.viewDidDisappear();
            ViewHelper.viewDidDisappear(_vid);
        }
    }

    static synchronized void init() {
        if (!_creator.isEmpty())
            return;
        CfgCreator form = new CfgCreator() {
            public ConfigController create(Context c) { return new FormController(c); }
        };
        _creator.put("ConfigController", form);
        _creator.put("FormController", form);
        _creator.put("LoginController", new CfgCreator() {
            public ConfigController create(Context c) { return new LoginController(c); }
        });
        CfgCreator unlock = new CfgCreator() {
            public ConfigController create(Context c) { return new UnLockController(c); }
        };
        _creator.put("UnLockController", unlock);
        _creator.put("DrawLock", unlock);
        _creator.put("VeclListController", new CfgCreator() {
            public ConfigController create(Context c) { return new VeclListController(c); }
        });
        _creator.put("TrackController", new CfgCreator() {
            public ConfigController create(Context c) { return new TrackController(c); }
        });
        _creator.put("TrackFlowController", new CfgCreator() {
            public ConfigController create(Context c) { return new TrackFlowController(c); }
        });
        _creator.put("HistoryController", new CfgCreator() {
            public ConfigController create(Context c) { return new HistoryController(c); }
        });
        _creator.put("GeoFenceController", new CfgCreator() {
            public ConfigController create(Context c) { return new GeoFenceController(c); }
        });
        _creator.put("FormWebController", new CfgCreator() {
            public ConfigController create(Context c) { return new FormWebController(c); }
        });
        MyApplication.getInstance().initController(_creator);
    }

    /** A new controller of the type, titled by it; null for an unknown type. */
    static ConfigController create(String type, Context context) {
        init();
        CfgCreator c = _creator.get(type);
        if (c == null) {
            Log.e(TAG, "no controller " + type);
            return null;
        }
        ConfigController ctl = c.create(context);
        ctl.setTitle(type);
        synchronized (_created) {
            _created.add(ctl);
        }
        return ctl;
    }

    /** A controller for the config node: its "controller" type, its "widget" window, its "trans". */
    static ConfigController build(TreeNode cfg, int vid, ConfigActivity act) {
        ConfigController ctl = create(cfg.get("controller"), act);
        if (ctl == null)
            return null;
        ctl._activity = act;
        ctl.setTrans(cfg.get("trans"));
        ctl.setOriVid(vid);
        ctl.setConfig(cfg);
        ctl.viewDidLoad();
        return ctl;
    }

    /** A fresh start of the main activity: no screen is pushed and it is the top activity. */
    public static void resetStack(MainActivity main) {
        ConfigActivity._ctrls.clear();
        ConfigActivity._topActivity = null;
        ConfigActivity._mainActivity = main;
        synchronized (_created) {
            _created.clear();
        }
        _regs.clear();
    }

    public static ConfigController createTabControler(TreeNode item) {
        return create(item.get("controller"), ConfigActivity._mainActivity);
    }

    /** The controller of a PushActivity, from its intent's controller type and window path. */
    public static ConfigController createControler(String controller, String widget, PushActivity act) {
        ConfigController ctl = create(controller, act);
        if (ctl == null)
            return null;
        ctl._activity = act;
        ctl.setConfig(widget);
        ctl.viewDidLoad();
        return ctl;
    }

    public static void showActivity(PushActivity act) {
        ConfigActivity._topActivity = act;
    }

    /**
     * Pushes the controller of cfg on the top activity's stack; with "activity" = "1" it opens in
     * a PushActivity of its own instead.
     */
    public static void startControler(TreeNode cfg, int vid, boolean animated) {
        ConfigActivity top = ConfigActivity.topActivity();
        if (cfg.get("activity").equals("1")) {
            Intent intent = new Intent(top, PushActivity.class);
            intent.putExtra("controller", cfg.get("controller"));
            intent.putExtra("widget", cfg.get("widget"));
            intent.putExtra("layout", cfg.get("layout"));
            top.startActivity(intent);
            return;
        }
        ConfigController ctl = build(cfg, vid, top);
        if (ctl != null)
            top.pushController(ctl, animated);
    }

    /** Pushes the controller of cfg, fading it in. */
    public static void startAlphaControler(TreeNode cfg, boolean animated) {
        ConfigActivity top = ConfigActivity.topActivity();
        ConfigController ctl = build(cfg, -1, top);
        if (ctl == null)
            return;
        top.pushController(ctl, false);
        if (animated)
            ctl.startAnimation(ConfigActivity.getShowAlphaAnimation());
    }

    /** Shows the controller of cfg as the pop-up widget of the top activity. */
    public static void widgetControler(TreeNode cfg, int vid, boolean animated) {
        ConfigActivity top = ConfigActivity.topActivity();
        ConfigController ctl = build(cfg, vid, top);
        if (ctl != null)
            top.addWidget(ctl, animated);
    }

    /** Closes the top screen: the top PushActivity, else the main activity's top controller. */
    public static void popControler(boolean animated) {
        ConfigActivity top = ConfigActivity.topActivity();
        if (top instanceof PushActivity) {
            ConfigActivity._topActivity = null;
            top.finish();
            return;
        }
        if (top != null)
            top.popController(animated);
    }

    /** Back to the main screen: every pushed screen and the login layer close. */
    public static void showMain() {
        if (ConfigActivity.topActivity() instanceof PushActivity)
            popControler(false);
        MainActivity main = ConfigActivity._mainActivity;
        if (main == null)
            return;
        main.removeWidget();
        for (int n = ConfigActivity._ctrls.size(); n > 0; n--)
            main.popController(false);
        main.showMain();
    }

    /** Shows the login-type screen of that type in the top activity's login layer. */
    public static void showLogin(String type) {
        ConfigActivity top = ConfigActivity.topActivity();
        if (top == null)
            return;
        ConfigController ctl = create(type, top);
        if (ctl == null)
            return;
        ctl._activity = top;
        ctl.viewDidLoad();
        top.showLogin(ctl, false);
    }

    /** Runs a title bar button's action with the fields of the screen on top. */
    public static void execute(TreeNode cfg, String trans) {
        ConfigActivity top = ConfigActivity.topActivity();
        ConfigController ctl = top == null ? null : top._ctrlpush;
        CmdHelper.viewAction(ctl == null ? -1 : ctl._vid, cfg, null, trans);
    }

    public static void addLoadingText(final String key) {
        final ConfigActivity top = ConfigActivity.topActivity();
        if (top == null)
            return;
        top.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                top.addText(Lang.get(key));
            }
        });
    }

    public static synchronized void regUpdate(ConfigController ctl) {
        if (!_regs.contains(ctl))
            _regs.add(ctl);
    }

    public static synchronized void regNotify(ConfigController ctl) {
        regUpdate(ctl);
    }

    public static synchronized void unregUpdate(ConfigController ctl) {
        _regs.remove(ctl);
    }

    /** The registered controllers and those on screen. */
    static synchronized Set<ConfigController> targets() {
        Set<ConfigController> set = new LinkedHashSet<>(_regs);
        synchronized (_created) {
            for (ConfigController c : _created)
                if (c.getParent() != null)
                    set.add(c);
        }
        return set;
    }

    private static void onMain(Runnable r) {
        ConfigActivity top = ConfigActivity.topActivity();
        if (top != null)
            top.runOnUiThread(r);
    }

    /** Tells the controllers that data changed (for example a device's status). */
    public static void sendUpdate(final int type, final TreeNode data) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (ConfigController c : targets())
                    c.refreshData(type, data);
            }
        });
    }

    /** Tells the registered controllers of a command's successful reply. */
    public static void onNotify(final TreeNode cfg, final TreeNode recv) {
        onMain(new Runnable() {
            @Override
            public void run() {
                List<ConfigController> regs;
                synchronized (ControllerHelper.class) {
                    regs = new ArrayList<>(_regs);
                }
                for (ConfigController c : regs)
                    c.onNotify(cfg, recv);
            }
        });
    }

    /** Passes a command's trigger (begin, timeout) to the widgets on screen. */
    public static void sendTrigger(final TreeNode trigger) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (ConfigController c : targets())
                    c.onTrigger(trigger);
            }
        });
    }
}
