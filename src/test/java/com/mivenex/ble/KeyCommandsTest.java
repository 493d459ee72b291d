package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void aPinThatCannotBeSetIsNotReportedAsSet() throws Exception {
        assertFalse(BTUtils.setPin(Object.class,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"), "1234"));
    }
}
