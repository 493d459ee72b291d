package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import trackserver.TrackServer;

/** A newer configuration is fetched at the start; a newer app is offered, else none. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void configAndAppUpdates() throws Exception {
        TrackServer server = AppHarness.startServer();
        server.data().set("config.version", "2");
        for (String f : new String[] {"app", "act", "wnd", "dict", "lng"}) {
            String text = new String(Files.readAllBytes(Paths.get("src/main/assets/demo/" + f + ".xml")), "UTF-8");
            server.data().set("config.files." + f, text.replace("<tab home=\"Car\"", "<tab home=\"Auto\""));
        }
        MainActivity main = AppHarness.launch();
        View root = main.getWindow().getDecorView();
        assertTrue(AppHarness.waitFor(() -> UtilsVar.cfgVer().equals("2")));
        assertEquals("Auto", Lang.get("lang.tab.home"));

        AppHarness.login(main, "demo", "demo123");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Blue sedan") != null));
        AppHarness.click(root, "Me");
        Thread.sleep(2100);
        AppHarness.click(root, "Check for updates");
        assertTrue(AppHarness.waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast())));

        server.data().set("update.version", "9.9.9");
        server.data().set("update.path", "http://127.0.0.1:8081/demo.apk");
        server.data().set("update.log", "A faster key");
        Thread.sleep(2100);
        AppHarness.click(root, "Check for updates");
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppHarness.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A faster key") != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
        assertEquals("http://127.0.0.1:8081/demo.apk", shadowOf(main).getNextStartedActivity().getData().toString());
    }
}
