package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;
import com.mivenex.Utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** An OBD adapter found by the scanner reports the car's health and clears its fault codes. */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    /** An adapter frame: "FE", the body's length, the body, the sum of the bytes before. */
    static String frame(String body) {
        String f = "FE" + String.format("%02X", body.length() / 2) + body;
        int sum = 0;
        for (int i = 0; i < f.length(); i += 2)
            sum += Integer.parseInt(f.substring(i, i + 2), 16);
        return f + String.format("%02X", sum % 256);
    }

    @Test
    public void adapterReportsHealthAndClearsFaults() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Car health");
        assertNotNull(AppHarness.findText(root, "P0301  Cylinder 1 misfire"));

        CarKey obd = new CarKey("00:11:22:33:44:66", "OBDIICLOUD",
                CarKey.FFE1, UUID.fromString("0000FFE3-0000-1000-8000-00805F9B34FB"));
        assertTrue(AppHarness.waitFor(() -> {
            MyApplication.getInstance().onNonBeaconLeScan(obd.device, -60, new byte[0]);
            return !shadowOf(obd.device).getBluetoothGatts().isEmpty();
        }));
        obd.accept();
        assertTrue(AppHarness.waitFor(BLESend::isObdConn));

        // speed 60, 2100 rpm, coolant 90 °C, fuel 45 %, 12.4 V, no fault codes
        obd.notify(frame("02" + "00" + "3C" + "0834" + "82" + "2D" + "7C" + "00" + "00"));
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "2100") != null));
        assertNotNull(AppHarness.findText(root, "12.4"));

        AppHarness.click(root, "Clear fault codes");
        assertTrue(AppHarness.waitFor(() -> !obd.written.isEmpty()));
        String cmd = obd.written.get(0);
        assertEquals("FF03" + "0010", cmd.substring(0, 8));
        obd.notify(frame("01" + cmd.substring(8, 10) + "00"));
        assertTrue(AppHarness.waitFor(() -> "The fault codes are cleared".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void anAttemptTheAdapterNeverAnswersIsReleasedWhenDropped() throws Exception {
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CarKey obd = new CarKey("00:11:22:33:44:68", "OBDIICLOUD");
        MyApplication.getInstance().onNonBeaconLeScan(obd.device, -60, new byte[0]);
        BluetoothGatt pending = shadowOf(obd.device).getBluetoothGatts().get(0);
        Thread.sleep(4600);
        // seen again with the attempt still unanswered: it is dropped
        MyApplication.getInstance().onNonBeaconLeScan(obd.device, -60, new byte[0]);
        assertTrue(shadowOf(pending).isClosed());
    }
}
