package com.mivenex.ble;

import static org.junit.Assert.assertEquals;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The second key family (TQ4): its plain "2A" command frames and "28" status frames. */
@RunWith(RobolectricTestRunner.class)
public class BleTQ04Test {
    static final String TID = "4100000002";

    @Test
    public void unlockFrameAndStatusFrame() {
        TreeNode dev = UtilsApp.gsRuntime().node("device." + TID);
        dev.set("tid", TID);
        dev.set("dtype", "TQ401");
        dev.set("lloc.tid", TID);
        UtilsApp.gsRuntime().set("runtime.tid", TID);

        BleTQ04 key = new BleTQ04();
        BleTQ04.btmode = BleTQ04.MODE_VALID;
        int seq = BleTQ04.gsSequence;
        // head, the device's id, command 01 (unlock), its data, the next sequence, tail
        assertEquals("2A" + TID + "0100" + String.format("%02X", seq + 1) + "23",
                key.getCmd("303115", new TreeNode()));

        // a status answers a waiting request: bit 0x20 of its first byte set means unlocked
        key._req = new CmdRequest();
        key.onRecvice("28" + TID + "200000" + "29");
        assertEquals("0", UtilsField.curdev().get("lloc.lockst"));
        // a status the key reports by itself, with no request waiting, counts as well
        key.onRecvice("28" + TID + "000000" + "29");
        assertEquals("1", UtilsField.curdev().get("lloc.lockst"));
    }
}
