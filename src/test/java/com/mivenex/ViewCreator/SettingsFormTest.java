package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

/**
 * The settings form shows each widget's value, the picker's choice and every changed
 * value reach the fields, the field check stops a bad value, and saving makes, sends and parses
 * the settings and keeps the bound values.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFormTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void widgetsShowChangeAndSaveTheirValues() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        UtilsApp.gsRuntime().set("set.nick", "Bob");
        UtilsApp.gsRuntime().set("set.gear", "A");
        UtilsApp.gsRuntime().set("set.volume", "3");
        UtilsField.curdev().set("alertset.301202", "1");
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Settings");

        assertTrue(AppHarness.findEdit(root, "Your name").getText().toString().equals("Bob"));
        AppHarness.click(root, "Automatic");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Manual");
        assertTrue(AppHarness.findText(root, "Manual") != null);
        Switch door = AppHarness.find((View) AppHarness.findText(root, "Door alert").getParent(), Switch.class);
        Switch speed = AppHarness.find((View) AppHarness.findText(root, "Speed alert").getParent(), Switch.class);
        assertFalse(door.isChecked());
        assertTrue(speed.isChecked());
        SeekBar volume = AppHarness.find(root, SeekBar.class);
        assertEquals(3, volume.getProgress());

        AppHarness.findEdit(root, "Your name").setText("A");
        AppHarness.click(root, "Save");
        assertEquals("The nickname needs 2 to 16 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(server.data().has("devices.T1001.settings"));

        AppHarness.findEdit(root, "Your name").setText("Alice");
        door.setChecked(true);
        volume.setProgress(7);
        AppHarness.click(root, "Save");
        assertTrue(AppHarness.waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Alice", server.data().get("devices.T1001.settings.nick"));
        assertEquals("M", server.data().get("devices.T1001.settings.gear"));
        assertEquals("7", server.data().get("devices.T1001.settings.volume"));
        assertEquals("07", server.data().get("devices.T1001.settings.alertset"));
        assertEquals("1", UtilsField.curdev().get("alertset.301201"));
        assertEquals("Alice", UtilsApp.gsRuntime().get("set.nick"));
        assertEquals("M", UtilsApp.gsRuntime().get("set.gear"));
    }
}
