package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Commands and reports of the other key families, and the pairing PIN. */
@RunWith(RobolectricTestRunner.class)
public class KeyCommandsTest {
    @Test
    public void eachPasswordModeBuildsItsOwnCommand() {
        TreeNode p = new TreeNode();
        p.set("paswd", "123456");
        for (IBleCmd key : new IBleCmd[] {new BleBt00(), new BleBt01(), new BleG801()}) {
            String mode4 = key.getCmd("303334", p);
            assertFalse(key.getClass().getSimpleName(), mode4.isEmpty());
            assertFalse(mode4.equals(key.getCmd("303333", p)));
        }
    }

    @Test
    public void aStatusTheKeyReportsByItselfUpdatesTheCar() {
        String tid = "5100000003";
        TreeNode dev = UtilsApp.gsRuntime().node("device." + tid);
        dev.set("tid", tid);
        dev.set("dtype", "YH101");
        dev.set("lloc.tid", tid);
        UtilsApp.gsRuntime().set("runtime.tid", tid);

        // no request waiting; bit 0x01 of the first byte means locked
        new BleYH01().onRecvice("28" + "0000000000" + "010000" + "29");
        assertEquals("0", UtilsField.curdev().get("lloc.eng"));
    }

    @Test
    public void theTQ5LockAndUnlockFramesAreItsLockAndUnlockCommands() {
        BleTQ05 key = new BleTQ05();
        TreeNode p = new TreeNode();
        assertEquals(withoutSequence(key.getCmd("303110", p)), withoutSequence(key.cmdLock("")));
        assertEquals(withoutSequence(key.getCmd("303115", p)), withoutSequence(key.cmdUnLock("")));
    }

    static String withoutSequence(String frame) {
        return frame.substring(0, frame.length() - 4);
    }

    @Test
    public void aRefusedDefaultPasswordIsNotSetAgainOnTheSpot() {
        BluetoothLeService link = new BluetoothLeService();
        ReflectionHelpers.setField(link, "mConnectionState", BluetoothProfile.STATE_CONNECTED);
        BluetoothLeService held = UtilsApp.gsBtCtrl().mBluetoothLeService;
        UtilsApp.gsBtCtrl().mBluetoothLeService = link;
        try {
            BleYH01 key = new BleYH01();
            BleYH01.btmode = BleYH01.MODE_UNKNOWN;
            BleYH01.getkey();
            int tries = BleYH01.gsi;
            // the key refuses its own password: the default one is tried and the key's set again
            key.onRecvice("2A" + "0000000000" + "FF" + "00" + "01" + "23");
            assertEquals(tries + 1, BleYH01.gsi);
            // it refuses the default one as well
            key.onRecvice("2A" + "0000000000" + "FF" + "00" + "02" + "23");
            assertEquals(tries + 1, BleYH01.gsi);
        } finally {
            UtilsApp.gsBtCtrl().mBluetoothLeService = held;
        }
    }

    @Test
    public void aPinThatCannotBeSetIsNotReportedAsSet() throws Exception {
        assertFalse(BTUtils.setPin(Object.class,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), "1234"));
    }
}
