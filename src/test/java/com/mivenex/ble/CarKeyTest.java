package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.crypto.AESEbcHelper;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bluetooth key of the demo car (protocol BT1): found by the scanner, connected,
 * authenticated with its key, locked by Bluetooth with the confirm dialog, its status read, and
 * the proximity unlock decided by the signal strength.
 */
@RunWith(RobolectricTestRunner.class)
public class CarKeyTest {
    static final String KEY = "00112233445566778899AABBCCDDEEFF"; // T1001's btkey in server.json

    @After
    public void stop() {
        AppHarness.stopServer();
    }

    /** A BT1 frame: header, then type, sequence and data encrypted with key, then the sum of the plain bytes. */
    static String frame(String type, String seq, String data, String key) {
        String plain = type + seq + (data + "0000000000000000000000000000").substring(0, 28);
        int sum = 0;
        for (char c : Hex.hex2char("FF1212" + plain))
            sum += c;
        return "FF1212" + AESEbcHelper.encrypt(plain, key) + String.format("%02X", sum % 256);
    }

    /** The plain body (type, sequence, data) of a frame the app wrote, checked against its sum. */
    static String open(String frame, String key) {
        String plain = AESEbcHelper.decrypt(frame.substring(6, 38), key);
        int sum = 0;
        for (char c : Hex.hex2char(frame.substring(0, 6) + plain))
            sum += c;
        assertEquals(String.format("%02X", sum % 256), frame.substring(38));
        return plain;
    }

    static String last(CarKey key, String type, String session) {
        for (int i = key.written.size() - 1; i >= 0; i--) {
            String f = key.written.get(i);
            if (f.startsWith("FF1212") && open(f, session).startsWith(type))
                return open(f, session);
        }
        return null;
    }

    @Test
    public void connectAuthenticateLockStatusAndProximity() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Settings");
        AppHarness.toggle(root, "Bluetooth key");
        AppHarness.toggle(root, "Unlock when near");
        AppHarness.toggle(root, "Shake to lock");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.click(root, "Car");
        org.robolectric.Shadows.shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        Robolectric.setupService(BleService.class); // the system starts the service the app asked for

        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(acc);
        CarKey key = new CarKey("00:11:22:33:44:55", "T1001");
        // the scanner reports the car at each scan until the app dials it
        assertTrue(AppHarness.waitFor(() -> {
            MyApplication.getInstance().onNonBeaconLeScan(key.device, -70, new byte[0]);
            return !shadowOf(key.device).getBluetoothGatts().isEmpty();
        }));
        key.accept();
        assertTrue(AppHarness.waitFor(() -> !key.written.isEmpty()));

        // authentication: the app's session key, sent under the car's own key
        String valid = key.written.get(0);
        assertEquals("FF1211", valid.substring(0, 6));
        String plain = open(valid, KEY);
        assertEquals("31", plain.substring(0, 2));
        String session = plain.substring(4) + "FFFF";
        key.notify(frame("31", plain.substring(2, 4), "01", session));
        assertTrue(AppHarness.waitFor(BLESend::isValid));
        // near enough to connect: the proximity key unlocks at once
        assertTrue(AppHarness.waitFor(() -> last(key, "36", session) != null));

        // unanswered, the proximity unlock may be tried again after 1.5 s: walking away does not
        // unlock, coming near (-65 dBm and above) does
        Thread.sleep(1600);
        int unlocks = count(key, "36", session);
        for (int i = 0; i < 3; i++)
            key.rssi(-90);
        BLESend.checkThread();
        AppHarness.idle(500);
        assertEquals(unlocks, count(key, "36", session));
        for (int i = 0; i < 3; i++)
            key.rssi(-55);
        assertTrue(AppHarness.waitFor(() -> count(key, "36", session) == unlocks + 1));

        // a lock by Bluetooth, confirmed, answered by the key
        AppHarness.click(root, "By Bluetooth");
        AppHarness.click(root, "Lock");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lock");
        assertTrue(AppHarness.waitFor(() -> last(key, "12", session) != null));
        String lock = last(key, "12", session);
        assertEquals("00010000", lock.substring(4, 12));
        key.notify(frame("12", lock.substring(2, 4), "", session));
        assertTrue(AppHarness.waitFor(() -> "The car is locked".equals(ShadowToast.getTextOfLatestToast())));

        // the key reports its state: byte 3 bit 0x20 is the lock
        key.notify(frame("69", "00", "000000000000", session));
        assertTrue(AppHarness.waitFor(() -> UtilsField.curdev().get("lloc.lockst").equals("0")));
        key.notify(frame("69", "00", "000000200000", session));
        assertTrue(AppHarness.waitFor(() -> UtilsField.curdev().get("lloc.lockst").equals("1")));

        // two shakes within a second unlock the locked car
        Thread.sleep(3100);
        int sent = key.written.size();
        for (int i = 0; i < 2; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues(new float[] {30, 0, 0}).build());
        assertTrue(AppHarness.waitFor(() -> key.written.size() > sent));
        assertEquals("01000000", last(key, "12", session).substring(4, 12));
    }

    static int count(CarKey key, String type, String session) {
        int n = 0;
        for (String f : key.written)
            if (f.startsWith("FF1212") && open(f, session).startsWith(type))
                n++;
        return n;
    }
}
