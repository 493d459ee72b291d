package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the actions of the configuration. An action chain is a node of the action file (for
 * example "actions.device.303110") whose children are its steps; a step's "type" names the
 * IAction that runs it; a node that holds an "action" path stands for that chain. Each step gets
 * a slot; the step answers on its slot with sendMessage, and a status of 0 with a successful reply
 * (see UtilsField.getSucceed) moves the chain to its next step, with the answer's data as the next
 * step's input. Any other answer shows the reply's error, when it has
 * one, and ends the chain. A slot may also belong to a Delegate (getSlot), which then receives
 * the answer. Answers are delivered on the main thread.
 */
public class CmdHelper {
    static final String TAG = "CmdHelper";

    static TreeMap<String, Class> _action = new TreeMap<String, Class>();
    static final Map<Integer, Slot> _slots = new HashMap<>();
    static int _nextSlot = 1;
    static String _loadStep = "";
    static final Handler _main = new Handler(Looper.getMainLooper());

    /** A running chain. */
    static class Chain {
        List<TreeNode> steps = new ArrayList<>();
        int pos;
        TreeNode data;
        int vid;
        IAction.Delegate delegate;
        String trans;
    }

    /** What waits on a slot: a step of a chain, or a delegate. */
    static class Slot {
        Chain chain;
        IAction action;
        TreeNode step;
        boolean done;
        IAction.Delegate delegate;
        boolean keep;
    }

    /**
     * Fills the action type table once; the distribution may add or replace entries through
     * MyApplication.initAction.
     */
    static synchronized void init() {
        if (!_action.isEmpty())
            return;
        _action.put("alphacontroler", ActionAlphaControler.class);
        _action.put("avatar", ActionAvatar.class);
        _action.put("cmd", ActionCmd.class);
        _action.put("cmdbt", ActionCmdBt.class);
        _action.put("cmdbtcheck", ActionCmdBtCheck.class);
        _action.put("cmdconfirm", ActionCmdConfirm.class);
        _action.put("cmdhttps", ActionCmdHttps.class);
        _action.put("cmdmode", ActionCmdMode.class);
        _action.put("cmdtcp", ActionCmdTcp.class);
        _action.put("cmdtcpstatus", ActionCmdTcpStatus.class);
        _action.put("cmdzhizai", ActionCmdZhiZai.class);
        _action.put("controler", ActionControler.class);
        _action.put("deviceaudio", ActionDeviceAudio.class);
        _action.put("devicebtkey", ActionDeviceBtKey.class);
        _action.put("deviceexpire", ActionDeviceExpire.class);
        _action.put("devicegearbox", ActionDeviceGearbox.class);
        _action.put("deviceinfo", ActionDeviceInfo.class);
        _action.put("devicelistinst", ActionDeviceListInst.class);
        _action.put("devicelistterm", ActionDeviceListTerm.class);
        _action.put("devicepushreg", ActionDevicePushReg.class);
        _action.put("devicesetstatus", ActionDeviceSetStatus.class);
        _action.put("devicestart", ActionDeviceStart.class);
        _action.put("devicestatus", ActionDeviceStatus.class);
        _action.put("devicevibrate", ActionDeviceVibrate.class);
        _action.put("dialogalert", ActionDialogAlert.class);
        _action.put("dialogconfirm", ActionDialogConfirm.class);
        _action.put("dialogconfirm2", ActionDialogConfirm2.class);
        _action.put("dialogsendlog", ActionDialogSendLog.class);
        _action.put("dialogtips", ActionDialogTips.class);
        _action.put("dialogtoast", ActionDialogToast.class);
        _action.put("fieldcheck", ActionFieldCheck.class);
        _action.put("fieldequal", ActioFieldCheck.class);
        _action.put("fieldcompare", ActionFieldCompare.class);
        _action.put("fieldmake", ActionFieldMake.class);
        _action.put("fieldparser", ActionFieldParser.class);
        _action.put("fieldtouch", ActionFieldTouch.class);
        _action.put("fieldupdate", ActionFieldUpdate.class);
        _action.put("mapaddr", ActionMapAddr.class);
        _action.put("maphistory", ActionMapHistory.class);
        _action.put("mapnavi", ActionMapNavi.class);
        _action.put("mapopen", ActionMapOpen.class);
        _action.put("methodcallphone", ActionMethodCallPhone.class);
        _action.put("methodemail", ActionMethodEmail.class);
        _action.put("methodopenurl", ActionMethodOpenUrl.class);
        _action.put("mngaminatedflashing", ActionMngAminatedFlashing.class);
        _action.put("mngcheckupdate", ActionMngCheckUpdate.class);
        _action.put("mngchkphone", ActionMngChkPhone.class);
        _action.put("mngclosemenu", ActionMngCloseMenu.class);
        _action.put("mngdelay", ActionMngDelay.class);
        _action.put("mngfinish", ActionMngFinish.class);
        _action.put("mnggetfile", ActionMngGetFile.class);
        _action.put("mngif", ActionMngIF.class);
        _action.put("mnginput", ActionMngInput.class);
        _action.put("mnglang", ActionMngLang.class);
        _action.put("replacecontroler", ActionReplaceControler.class);
        _action.put("savebind", ActionSaveBind.class);
        _action.put("scancode", ActionScanCode.class);
        _action.put("showmain", ActionShowMain.class);
        _action.put("sliding", ActionSliding.class);
        _action.put("tabitem", ActionTabItem.class);
        _action.put("thirdali", ActionThirdAli.class);
        _action.put("thirdqq", ActionThirdQQ.class);
        _action.put("thirdwexin", ActionThirdWexin.class);
        _action.put("transset", ActionTransSet.class);
        _action.put("widgetcontroler", ActionWidgetControler.class);
        _action.put("wxaddcontact", ActionWxAddContact.class);
        MyApplication.getInstance().initAction(_action);
    }

    /**
     * Runs the named chain of the action file for the view vid, with the transaction param; with
     * none, the swap values its caller set (a position to look up, a picture to send) are its data.
     */
    public static void ctrlAction(String name, int vid, String param) {
        ctrlAction(name, null, vid, param);
    }

    public static void ctrlAction(String name, IAction.Delegate call, int vid, String param) {
        if (!UtilsApp.gsAppCfg().has(name)) {
            Log.e(TAG, "no action " + name);
            return;
        }
        run(UtilsApp.gsAppCfg().node(name), vid, call, param,
                param == null || param.isEmpty() ? UtilsApp.gsSwap() : input(param));
    }

    /**
     * Runs a widget's action (its "action" child, or the chain its "action" names) with the values
     * of its view's fields.
     */
    public static void viewAction(int vid, TreeNode node, IAction.Delegate call, String trans) {
        TreeNode data = input(trans);
        ViewHelper.setField(vid, data);
        TreeNode action = node.node("action");
        run(action.size() > 0 ? action : UtilsApp.gsAppCfg().node(node.get("action")), vid, call, trans, data);
    }

    /** Runs a chain node (a dialog button, a branch); wait shows the waiting sign meanwhile. */
    public static void execute(TreeNode node, int vid, IAction.Delegate call, boolean wait, String trans) {
        if (wait)
            UtilsDialog.showWaiting();
        run(node, vid, call, trans, input(trans));
    }

    private static TreeNode input(String trans) {
        return trans == null || trans.isEmpty() ? new TreeNode() : UtilsApp.gsTrans().node(trans);
    }

    /** The steps a node stands for. */
    static void steps(TreeNode node, List<TreeNode> out, int depth) {
        if (depth > 8)
            return;
        if (!node.get("type").isEmpty()) {
            out.add(node);
        } else if (!node.get("action").isEmpty()) {
            steps(UtilsApp.gsAppCfg().node(node.get("action")), out, depth + 1);
        } else {
            for (String key : node.enumerator(-14))
                if (!node.node(key).get("type").isEmpty())
                    out.add(node.node(key));
        }
    }

    static void run(TreeNode node, int vid, IAction.Delegate call, String trans, TreeNode data) {
        Chain c = new Chain();
        steps(node, c.steps, 0);
        c.vid = vid;
        c.delegate = call;
        c.trans = trans;
        c.data = data;
        if (call != null)
            call.beginExecute(0, data);
        next(c);
    }

    static void next(Chain c) {
        if (c.pos >= c.steps.size()) {
            end(c, 0, c.data);
            return;
        }
        TreeNode step = c.steps.get(c.pos++);
        IAction action = newAction(step.get("type"));
        if (action == null) {
            Log.e(TAG, "no action type " + step.get("type"));
            fail(c, -1, null);
            return;
        }
        _loadStep = step.get("loading");
        Log.i(TAG, "step " + step.get("type") + " " + step.get("code"));
        Slot s = new Slot();
        s.chain = c;
        s.action = action;
        s.step = step;
        int slot = addSlot(s);
        try {
            action.execute(step, c.data, slot, c.vid);
        } catch (RuntimeException e) {
            e.printStackTrace();
            delSlot(slot);
            fail(c, -1, null);
        }
    }

    static IAction newAction(String type) {
        init();
        Class cls = _action.get(type);
        if (cls == null)
            return null;
        try {
            return (IAction) cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void end(Chain c, int code, TreeNode data) {
        _loadStep = "";
        if (c.delegate != null) {
            c.delegate.endExecute(code, data);
            c.delegate.finishExecute(code, data);
        }
    }

    static void fail(Chain c, int code, TreeNode data) {
        _loadStep = "";
        UtilsDialog.hideWaiting();
        if (c.delegate != null) {
            c.delegate.exceptinExecute(code, data);
            c.delegate.finishExecute(code, data);
        }
    }

    static synchronized int addSlot(Slot s) {
        int id = _nextSlot++;
        _slots.put(id, s);
        return id;
    }

    /** A slot whose answer goes to call; with keep it stays until delSlot, else for one answer. */
    public static int getSlot(IAction.Delegate call, boolean keep) {
        Slot s = new Slot();
        s.delegate = call;
        s.keep = keep;
        return addSlot(s);
    }

    public static synchronized boolean hasSlot(int slot) {
        return _slots.containsKey(slot);
    }

    /** Forgets a slot: what waited on it gets no answer, and its chain stops there. */
    public static synchronized void delSlot(int slot) {
        _slots.remove(slot);
    }

    public static void sendMessage(int slot, int code, TreeNode data) {
        post(slot, code, data, false, false);
    }

    /** hide: the waiting sign goes away before the answer is handled. */
    public static void sendMessage(int slot, int code, TreeNode data, boolean hide) {
        post(slot, code, data, hide, false);
    }

    /** Answers the slot and ends its chain there, without running the steps after it. */
    public static void sendEndMessage(int slot, int code, TreeNode data) {
        post(slot, code, data, false, true);
    }

    /** The slot is looked up now: an answer sent before its slot is dropped still counts. */
    private static void post(final int slot, final int code, final TreeNode data, final boolean hide, final boolean stop) {
        final Slot s;
        synchronized (CmdHelper.class) {
            s = _slots.get(slot);
        }
        if (s == null)
            return;
        _main.post(new Runnable() {
            @Override
            public void run() {
                if (hide)
                    UtilsDialog.hideWaiting();
                deliver(s, slot, code, data, stop);
            }
        });
    }

    static void deliver(Slot s, int slot, int code, final TreeNode data, boolean stop) {
        if (s.delegate != null) {
            if (!s.keep)
                delSlot(slot);
            s.delegate.finishExecute(code, data);
            return;
        }
        final Chain c = s.chain;
        if (s.done)
            return;
        s.done = true;
        if (UtilsField.getSucceed(data, code)) {
            // The step sees its answer; a step that drops its slot there ends the chain.
            boolean before = hasSlot(slot);
            s.action.finish(s.step, data);
            boolean after;
            synchronized (CmdHelper.class) {
                after = _slots.remove(slot) != null;
            }
            if (before && !after)
                return;
            if (data != null)
                c.data = data;
            if (stop)
                end(c, code, c.data);
            else
                next(c);
            return;
        }
        delSlot(slot);
        if (data != null && !UtilsField.getRetCode(data).isEmpty()) {
            // The reply's error is shown (in the app's words when it brings none); the chain ends
            // once it is closed.
            UtilsDialog.hideWaiting();
            UtilsField.setRetCode(data, UtilsField.getRetCode(data));
            final int err = code != 0 ? code : -1;
            UtilsDialog.showResponse(data, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    fail(c, err, data);
                }
            });
        } else {
            fail(c, code, data);
        }
    }

    /** The "loading" name of the running step, which picks a custom loading view. */
    public static String getLoadStep() {
        return _loadStep;
    }

    /** Checks that the status link runs, restarting it when it has stalled. */
    public static void restartCheck() {
        ConnTcpStatus.checkConn();
    }

    /** Opens (or reopens) the status link through the configuration's status chain. */
    public static void runUpdateState() {
        _main.post(new Runnable() {
            @Override
            public void run() {
                if (!UtilsField.uid().isEmpty())
                    ctrlAction("actions.sys.updatestate", -1, "");
            }
        });
    }
}
