/*
 * Requests device status over TCP and turns status replies into device fields and
 * MediaUtil.onSuccess notices. send chooses the endpoint much as the command sender does, but
 * starts from the status port, and queues on ConnTcpStatus. hCall passes non-empty successful
 * replies to onMsg under a static lock. onMsg parses the reply into the static tree and, on
 * ret_code 000000, passes it through onStatus to onStatusRsp. onStatusRsp updates the device's
 * lloc differently for a valid Bluetooth link on the current device, for an OBD link, or for
 * neither. checkStatus compares each accepted lloc against static snapshots of the last lock,
 * engine, trunk, door and window states to decide which notices to raise.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendTcpStatus  implements ICommand {
    @Override
    public String type() {
        return "cmdtcp";
    }

    /**
     * Discards the delegate; within this class _call is only read, never assigned.
     */
    @Override
    public void setDelegate(IAction.Delegate call) {
    }

    /**
     * Always returns 0; the reply is handled asynchronously by hCall.
     */
    @Override
    public int send(String cmd, TreeNode cfg, TreeNode keys, int mode, int slot) {
        CmdRequest _req = new CmdRequest();
        TreeNode dev = UtilsField.curdev();

        if (_call != null) {
            _call.beginExecute(0, keys);
        }

        // The lock is static and created on the first send, so all instances share it, and hCall
        // relies on a send having run before it.
        if (_lock == null) {
            _lock = new ReentrantLock();
        }

        _req._req = CmdBuilder.getTcp(cmd, keys);
        _req._ip = Server.getIp();
        _req._domain = Server.getDomain();
        _req._domain2 = Server.getDomain2();
        _req._domain3 = Server.getDomain3();
        // The status port is only the default; the device or srvauth settings below replace it
        // with their portcmd.
        _req._port = Server.getPortStatus();
        _req._timeout = Server.getTimeout();
        _req._slot = slot;
        _req._mode = mode;

        boolean internet = false;
        // Codes starting with 303 use the current device's own endpoint when srvauth is 1, authkey
        // is longer than 12 characters, domain and ip are set and portcmd is positive. Otherwise
        // the runtime srvauth block is used with its timeout clamped to 6000..50000 ms for 303
        // codes and 10000..50000 ms for others. No _expire is set here.
        if (cmd.substring(0, 3).equals("303")) {
            if (dev != null) {
                dev.set("last_wcmd", cmd);
                if (dev.get("srvauth").equals("1")) {
                    if (dev.get("authkey").length() > 12 && !dev.get("domain").isEmpty()
                            && !dev.get("ip").isEmpty() && dev.getInt("portcmd") > 0) {
                        _req._ip = dev.get("ip");
                        _req._domain = dev.get("domain");
                        _req._domain2 = dev.get("domain2");
                        _req._domain3 = dev.get("domain3");
                        _req._port = dev.getInt("portcmd");
                        internet = true;
                    }
                }
            }
        }
        if (!internet) {
            if (UtilsField.runtime().get("srvauth.enable").equals("1")) {
                TreeNode auth = UtilsField.runtime().node("srvauth");
                _req._ip = auth.get("ip");
                _req._domain = auth.get("domain");
                _req._domain2 = auth.get("domain2");
                _req._domain3 = auth.get("domain3");
                _req._port = auth.getInt("portcmd");
                if (cmd.substring(0, 3).equals("303")) {
                    _req._timeout = auth.getInt("ctrltimeout");
                    if (_req._timeout > 50000) {
                        _req._timeout = 50000;
                    }
                    if (_req._timeout < 6000) {
                        _req._timeout = 6000;
                    }
                } else {
                    _req._timeout = auth.getInt("mngtimeout");
                    if (_req._timeout > 50000) {
                        _req._timeout = 50000;
                    }
                    if (_req._timeout < 10000) {
                        _req._timeout = 10000;
                    }
                }
            }
        }

        _mode = mode;
        _cfg = cfg;
        _slot = slot;

        _req._h = hCall;
        ConnTcpStatus.putRequest(_req);
        return 0;
    }

    /**
     * Reports the static tree, which holds the last parsed status reply, to the delegate.
     */
    @Override
    public void onRequestCompleted(int errno, String errmsg) {
        if (_call != null) {
            _call.finishExecute(errno, tree);
        }
     }

    protected IAction.Delegate _call;
    TreeNode _cfg;
    int _mode;
    int _slot;
    /**
     * arg1 0 marks a completed request whose obj is the CmdRequest; non-zero arg1 and empty
     * replies are dropped. Holding the static lock stops two replies from being parsed into the
     * shared tree at once.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _lock.lock();
            if (msg.arg1 == 0) {
                CmdRequest req = (CmdRequest) msg.obj;
                if (req._rsp.length() > 0) {
                    onMsg(req);
                }
            }
            _lock.unlock();
        }
    };

    /**
     * Clears and refills the static tree from the reply JSON and marks it with req_rsp 1. Only
     * replies whose sys_head.ret_code is exactly 000000 go on; parse failures and other codes stop
     * here.
     */
    public static void onMsg(CmdRequest req) {
        if (req._rsp.length() > 0) {
            Log.e("lzhlog","SendTcpStatus");
            tree.clear();
            if (TreeJson.parse(tree, req._rsp)) {
                tree.set("req_rsp", "1");
                String ret_code = tree.get("sys_head.ret_code");
                if (ret_code.compareTo("000000") == 0) {
                    onStatus(tree);
                }
            }
        }
    }

    /**
     * Needs a current device and a non-empty body.tid. The body subtree then goes to onStatusRsp,
     * which looks the device up by that tid, so it may update a device other than the current one.
     */
    public static void onStatus(TreeNode tree) {
        TreeNode dev = UtilsField.curdev();
        if (dev == null) {
            return;
        }
        if (!tree.get("body.tid").isEmpty()) {
            onStatusRsp(tree.node("body"));
        }
    }

    public static void onStatusRsp(TreeNode body) {
        String tid = body.get("tid");
        if (tid.isEmpty()) {
            return;
        }

        // Status for a tid with no known device is ignored.
        TreeNode dev = UtilsField.getDevice(tid);
        if (dev == null) {
            return;
        }
        // When Bluetooth is valid and the reply is for the current tid, the reply fields are
        // copied into lloc. vst is merged only when both values are 16 characters long: characters
        // 4 and 5 come from the reply and the rest stays local. For example, local
        // 0123456789ABCDEF with reply xxxxYYzzzzzzzzzz gives 0123YY6789ABCDEF.
        if (BLESend.isValid() && body.get("tid").equals(UtilsField.tid())) {
            String vst = dev.get("lloc.vst");
            if (vst.length() == 16 && body.get("vst").length() == 16) {
                vst = vst.substring(0, 4) + body.get("vst").substring(4, 6) + vst.substring(6);
                dev.set("lloc.vst", vst);
            }
            dev.set("lloc.gsmol", body.get("gsmol"));
            dev.set("lloc.gpsol", body.get("gpsol"));
            dev.set("lloc.sdt", body.get("sdt"));
            dev.set("lloc.tdt", body.get("tdt"));
            dev.set("lloc.lat", body.get("lat"));
            dev.set("lloc.lng", body.get("lng"));
            dev.set("lloc.dir", body.get("dir"));
            dev.set("lloc.speed", body.get("speed"));
            dev.set("lloc.temp", body.get("temp"));
            dev.set("lloc.mileage", body.get("mileage"));
            UtilsField.updateDevStatus(body);
        }
        else if (BLESend.isObdConn()) {
            // With an OBD link, every lloc key longer than three characters that starts with o_ is
            // copied into the body, and speed and mileage are kept from lloc. Characters 4 and 5
            // of the local vst are forced to 20 before the body is parsed and stored.
            IAction.Delegate call = ConnTcpStatus.getWait();
            TreeNode old = dev.node("lloc");
            for (String key : old.enumerator(-1)) {
                if (key.length() > 3) {
                    if (key.substring(0, 2).equals("o_")) {
                        body.set(key, old.get(key));
                    }
                }
            }
            String vst = dev.get("lloc.vst");
            if (vst.length() == 16 && body.get("vst").length() == 16) {
                vst = vst.substring(0, 4) + "20" + vst.substring(6);
                dev.set("lloc.vst", vst);
            }

            body.set("speed", old.get("speed"));
            body.set("mileage", old.get("mileage"));
            UtilsField.parseStatus(body);
            UtilsField.updateDevStatus(body);
            if (call != null) {
                // A delegate waiting on ConnTcpStatus is finished and cleared only when getStAcc
                // of the new body equals the awaited flag; otherwise it keeps waiting.
                if (UtilsField.getStAcc(body) == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            }

            // checkStatus runs for the device named by the reply and returns at once unless that
            // device has the current tid.
            TreeNode to_dev = UtilsField.getDevice(body.get("tid"));
            TreeNode lloc = to_dev.node("lloc");
            checkStatus(to_dev, lloc);
            Log.i("lzhstatus ", UtilsField.getTid(lloc));
        }
        else {

            // With neither link, the body is parsed and stored as received, with the same wait
            // handling.
            IAction.Delegate call = ConnTcpStatus.getWait();
            UtilsField.parseStatus(body);
            UtilsField.updateDevStatus(body);
            if (call != null) {
                if (UtilsField.getStAcc(body) == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }
            }

            TreeNode to_dev = UtilsField.getDevice(body.get("tid"));
            TreeNode lloc = to_dev.node("lloc");
            checkStatus(to_dev, lloc);
            Log.i("lzhstatus ", UtilsField.getTid(lloc));
        }
    }

    /**
     * Handles status that arrived over Bluetooth for the current device. It stores the body and
     * finishes a waiting delegate when the acc flag matches. It then copies the body into the
     * current device's lloc, so that checkStatus compares exactly this status.
     */
    public static void onStatusBt(TreeNode body) {
        TreeNode dev = UtilsField.curdev();
        if (dev == null) {
            return;
        }

        if (body.get("tid").isEmpty()) {
            return;
        }

        IAction.Delegate call = ConnTcpStatus.getWait();
        TreeNode old = dev.node("lloc");
        UtilsField.updateDevStatus(body);
        if (call != null) {
            if (UtilsField.getStAcc(body) == ConnTcpStatus.getWaitFlag()) {
                call.finishExecute(0, null);
                ConnTcpStatus.clearWait();
            }
        }
        Log.i("lzhstatus ", UtilsField.getTid(body));

        // old is the current device's lloc node, so this copy writes the Bluetooth status into it
        // before checkStatus reads it back.
        old.copy(body);
        TreeNode lloc = dev.node("lloc");
        checkStatus(dev, lloc);
    }

    /**
     * Raises notices only for the current tid and never while OBD is connected. A gsmol other than
     * 1 empties _tid, so the next online status re-seeds the snapshots without raising any notice.
     */
    public static void checkStatus(TreeNode dev, TreeNode lloc) {

        if (!lloc.get("tid").equals(UtilsField.tid())) {
            return;
        }

        if (BLESend.isObdConn()) {
            return;
        }

        if (!lloc.get("gsmol").equals("1")) {
            _tid = "";
            return;
        }

        boolean bStatus = false;
        String last_wcmd = dev.get("last_wcmd");
        // A tid different from the snapshot tid seeds every snapshot from lloc and zeroes _csdt.
        // No state notice is raised for it, because there is nothing yet to compare against.
        if(!_tid.equals(lloc.get("tid"))) {
            _tid = lloc.get("tid");
            _lck = lloc.get("lockst");
            _eng = lloc.get("eng");
            _trk = lloc.get("trunk");
            _dor = lloc.get("dorst");
            _wnd = lloc.get("wndst");
            _csdt = 0;
            _sdt = 0;
            _cact = "";
            _sdt = lloc.getLong("sdt");
        }
        else {
            // Equal or older sdt values are repeated or stale statuses: with a stored 1000 and a
            // new 1000 the call returns here, and the snapshots stay untouched.
            if (_sdt >= lloc.getLong("sdt")) {
                return;
            }
            _sdt = lloc.getLong("sdt");
            // With showallstatus at 1, every changed lock, engine, trunk or window state raises
            // its notice whatever the last command was. When several change at once, noti_code
            // ends up holding the last one checked.
            if (UtilsApp.gsAppCfg().get("application.sys.showallstatus").equals("1")) {
                if (!_lck.equals(lloc.get("lockst"))) {
                    if (lloc.get("lockst").equals("1")) {
                        dev.set("noti_code", "303110");
                        MediaUtil.onSuccess("303110");
                    } else {
                        dev.set("noti_code", "303115");
                        MediaUtil.onSuccess("303115");
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }

                if (!_eng.equals(lloc.get("eng"))) {
                    if (lloc.get("eng").equals("1")) {
                        dev.set("noti_code", "303120");
                        MediaUtil.onSuccess("303120");
                        dev.set("start_wait", "0");
                    } else {
                        dev.set("noti_code", "303125");
                        MediaUtil.onSuccess("303125");
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
                if (!_trk.equals(lloc.get("trunk"))) {
                    if (lloc.get("trunk").equals("1")) {
                        dev.set("noti_code", "303130");
                        MediaUtil.onSuccess("303130");
                    } else {
                        dev.set("noti_code", "303131");
                        MediaUtil.onSuccess("303131");
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
                if (!_wnd.equals(lloc.get("wndst"))) {
                    if (lloc.get("wndst").equals("1")) {
                        dev.set("noti_code", "303133");
                        MediaUtil.onSuccess("303133");
                        dev.set("last_wcmd", "");
                    } else {
                        dev.set("noti_code", "303132");
                        MediaUtil.onSuccess("303132");
                        dev.set("last_wcmd", "");
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
            } else {
                // only the state change matching the last sent command is announced
                if (!_trk.equals(lloc.get("trunk"))) {
                    // noti_code is updated for any change, but onSuccess runs and last_wcmd is
                    // cleared only when last_wcmd equals the code for the new state. bStatus
                    // records that a notice was raised.
                    if (lloc.get("trunk").equals("1")) {
                        dev.set("noti_code", "303130");
                        if (last_wcmd.equals("303130")) {
                            MediaUtil.onSuccess("303130");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    } else {
                        dev.set("noti_code", "303131");
                        if (last_wcmd.equals("303131")) {
                            MediaUtil.onSuccess("303131");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
                if (!_lck.equals(lloc.get("lockst"))) {
                    if (lloc.get("lockst").equals("1")) {
                        dev.set("noti_code", "303110");
                        if (last_wcmd.equals("303110")) {
                            MediaUtil.onSuccess("303110");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    } else {
                        dev.set("noti_code", "303115");
                        if (last_wcmd.equals("303115")) {
                            MediaUtil.onSuccess("303115");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
                if (!_eng.equals(lloc.get("eng"))) {
                    if (lloc.get("eng").equals("1")) {
                        dev.set("noti_code", "303120");
                        if(last_wcmd.equals("303120")) {
                            MediaUtil.onSuccess("303120");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                        // start_wait is reset to 0 whenever the engine turns on, whether or not
                        // the change was announced.
                        dev.set("start_wait", "0");
                    } else {
                        dev.set("noti_code", "303125");
                        if(last_wcmd.equals("303125")) {
                            MediaUtil.onSuccess("303125");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
                // This check compares against the same _trk as the first trunk check, so it
                // repeats that noti_code write. If the first check matched, it has already cleared
                // last_wcmd, so this check cannot announce the trunk change a second time.
                if (!_trk.equals(lloc.get("trunk"))) {
                    if (lloc.get("trunk").equals("1")) {
                        dev.set("noti_code", "303130");
                        if(last_wcmd.equals("303130")) {
                            MediaUtil.onSuccess("303130");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    } else {
                        dev.set("noti_code", "303131");
                        if(last_wcmd.equals("303131")) {
                            MediaUtil.onSuccess("303131");
                            dev.set("last_wcmd", "");
                            bStatus = true;
                        }
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
                // Window changes are announced whatever last_wcmd holds, and they set bStatus.
                if (!_wnd.equals(lloc.get("wndst"))) {
                    if (lloc.get("wndst").equals("1")) {
                        dev.set("noti_code", "303133");
                        MediaUtil.onSuccess("303133");
                        dev.set("last_wcmd", "");
                        bStatus = true;
                    } else {
                        dev.set("noti_code", "303132");
                        MediaUtil.onSuccess("303132");
                        dev.set("last_wcmd", "");
                        bStatus = true;
                    }
                    dev.set("noti_sdt", lloc.get("sdt"));
                    dev.get("noti_clr", "0");
                }
            }
        }

        // The snapshots are refreshed after every accepted status, including a fresh seed, so the
        // next call compares against this one.
        _lck = lloc.get("lockst");
        _eng = lloc.get("eng");
        _trk = lloc.get("trunk");
        _dor = lloc.get("dorst");
        _wnd = lloc.get("wndst");
        // When lloc has csdt and it is later than the stored one, cact is passed to onSuccess
        // unless a state notice was already raised in this call. After a seed, _csdt is 0, so the
        // first csdt only primes it; for example, a stored 500 and a new 800 with bStatus false
        // announce cact.
        if (lloc.has("csdt")) {
            long csdt = lloc.getLong("csdt");
            if (_csdt > 0) {
                if (csdt > _csdt) {
                    if (bStatus == false) {
                        MediaUtil.onSuccess(lloc.get("cact"));
                    }
                }
            }
            _cact = lloc.get("cact");
            _csdt = csdt;
        }
    }

    /**
     * Snapshot of the last accepted status, shared by every caller because the fields are static;
     * an empty _tid means nothing is seeded.
     */
    static String _tid = "";
    static String _lck;
    static String _eng;
    static String _trk;
    static String _dor;
    static String _wnd;

    /**
     * The last accepted csdt and sdt times and the last cact; 0 means none has been accepted yet.
     */
    static String _cact = "";
    static long _csdt = 0;
    static long _sdt = 0;

    /**
     * Created lazily in send and held by hCall around each reply.
     */
    static Lock _lock = null;

    /**
     * Shared target that onMsg parses into and onRequestCompleted reports; it is cleared before
     * each parse.
     */
    static TreeNode tree = new TreeNode();
}
