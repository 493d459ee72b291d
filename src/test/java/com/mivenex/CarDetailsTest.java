package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

/** The car's details saved, a stepped setting, and an engine start that waits for the car. */
@RunWith(RobolectricTestRunner.class)
public class CarDetailsTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void detailsSettingAndStart() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Settings");
        AppHarness.toggle(root, "Vibration");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.idle(500);
        AppHarness.click(root, "Car details");
        AppHarness.click(root, "Start engine");
        assertEquals("Set the gearbox in the car details first.", ShadowToast.getTextOfLatestToast());

        AppHarness.findEdit(root, "Plate number").setText("SZ-1234");
        AppHarness.click(root, "Automatic");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Manual");
        AppHarness.click(root, "Save details");
        assertTrue(AppHarness.waitFor(() -> "The car's details are saved".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("SZ-1234", UtilsField.curdev().get("dev_name"));
        assertEquals("M", UtilsField.curdev().get("gearbox"));

        UtilsField.curdev().set("seatheat", "2");
        AppHarness.click(root, "Warmer seat");
        AppHarness.click(root, "Warmer seat");
        assertEquals("3", UtilsField.curdev().get("seatheat"));
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        AppHarness.click(root, "Start engine");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Start");
        assertTrue(AppHarness.waitFor(() -> "The engine is running".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", server.data().get("devices.T1001.state.engine"));
    }
}
