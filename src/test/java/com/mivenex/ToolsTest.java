package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import trackserver.TrackServer;

/** Jobs 17 and 19: phone, email and web; alert, choice, tips, an input sent on, and the key's log. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void serviceActions() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Service");

        AppHarness.click(root, "Call us");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:4008001234", call.getData().toString());
        AppHarness.click(root, "Write to us");
        assertEquals("mailto:service@mivenex.example", shadowOf(main).getNextStartedActivity().getData().toString());
        AppHarness.click(root, "Help pages");
        assertEquals("http://127.0.0.1:8081/help", shadowOf(main).getNextStartedActivity().getData().toString());

        AppHarness.click(root, "About");
        assertEquals("Demo car key", ShadowToast.getTextOfLatestToast());

        AppHarness.click(root, "Lights");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Night");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Night lights on") != null));

        AppHarness.click(root, "Speed limit");
        View input = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHarness.find(input, EditText.class).setText("90");
        AppHarness.click(input, "OK");
        assertTrue(AppHarness.waitFor(() -> "The speed limit is set".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("90", server.data().get("devices.T1001.settings.speedlimit"));

        try (FileWriter w = new FileWriter(new File(main.getFilesDir(), "ble.log"))) {
            w.write("12:00 connected\n");
        }
        AppHarness.click(root, "Send the key's log");
        assertTrue(AppHarness.waitFor(() -> server.data().get("logs.0").startsWith("12:00 connected")));
        assertTrue(AppHarness.waitFor(() -> "The key's log is sent".equals(ShadowToast.getTextOfLatestToast())));

        // a log that cannot be delivered is not reported as sent
        AppHarness.stopServer();
        ShadowToast.reset();
        AppHarness.click(root, "Send the key's log");
        for (int i = 0; i < 20; i++) {
            AppHarness.idle(100);
            Thread.sleep(50);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
