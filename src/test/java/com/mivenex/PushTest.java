package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.PushActivity;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackserver.TrackServer;

/**
 * Turning notifications on registers this phone for pushes with the server, and a pushed
 * message opens its screen in a PushActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void registerAndOpenAPushedScreen() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Settings");
        AppHarness.toggle(root, "Notifications");
        assertTrue(AppHarness.waitFor(() -> server.data().get("push.u1001.chnl").equals("app")));
        assertEquals(UtilsVar.pushToken(), server.data().get("push.u1001.id"));

        // the notification of a status message opens the car's details
        Intent pushed = new Intent(main, PushActivity.class).putExtra("controller", "FormController")
                .putExtra("widget", "widget.form.details").putExtra("layout", "");
        PushActivity screen = Robolectric.buildActivity(PushActivity.class, pushed).setup().get();
        AppHarness.idle(500);
        assertNotNull(AppHarness.findText(screen.getWindow().getDecorView(), "22.5431,114.0579"));
    }
}
