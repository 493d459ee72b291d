package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;

/**
 * A Bluetooth car key protocol: how commands are framed for one family of devices, how the
 * device's frames are read and how the link is authenticated. BLESend picks one by device type
 * and calls it through this class.
 */
public abstract class IBleCmd {

    /** A frame read from the device. */
    public static class BtMsg {
        public String msg;      // the frame's data, hex
        public String pack;     // the whole frame, hex
        public String trcd;     // the command it answers
        public String trsq;     // its sequence number
        public String type;     // frame type
        public String id;       // sub-command
        public int flen;        // padding length
        public String value;    // the data after its header
    }

    /** Hears the frames of a firmware update. */
    public interface OnBleMsg {
        void onBleMsg(BtMsg msg);
    }

    /** The command of a proximity (PKE) lock or unlock that the device is to answer. */
    protected String pkecmd = "";

    public abstract String getCmd(String trcd, TreeNode keys);

    public abstract boolean getResponse(BtMsg msg);

    public abstract String getValid();

    public abstract boolean isValid();

    /** Takes a notification (hex); true when it completed a frame. */
    public abstract boolean onRecvice(String hex);

    public abstract int bleLock();

    public abstract int bleUnLock();

    public abstract int bleShake();

    public abstract void sendCmd(CmdRequest req);

    public abstract void checkThread();

    public abstract void clear();

    public void initFrimUpdate(OnBleMsg call, int mode) {
    }

    public abstract void sendValid();

    public abstract void setConnect(boolean connected);

    public abstract void sendFirm(String firm);

    public abstract void sendFirmCheck(String code);

    public abstract void sendFirmInfo(String info);

    public abstract void sendFirmUpdate(String code);

    /** The proximity lock; protocols without one of their own lock as their shake does. */
    public int sendBleLock() {
        return bleLock();
    }

    public int sendBleUnlock() {
        return bleUnLock();
    }

    /** Closes the proximity loop once the device locked by itself. */
    public int sendBleLockSet() {
        return -1;
    }

    public void sendShake() {
        bleShake();
    }

    public void setScreen(boolean on) {
    }
}
