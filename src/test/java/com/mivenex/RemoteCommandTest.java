package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

/** A remote command with its confirm dialog and its result. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {
    TrackServer server;
    MainActivity main;
    View root;

    @Before
    public void login() throws Exception {
        server = AppHarness.startServer();
        main = AppHarness.launchLoggedIn();
        root = main.getWindow().getDecorView();
    }

    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void confirmedLockReachesTheCarAndShowsTheResult() {
        server.report("T1001", "state.lock", "0");
        AppHarness.click(root, "Lock");
        // a volume key pressed while the confirm dialog shows is no back press
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHarness.idle(100);
        assertNotEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lock");
        assertTrue(AppHarness.waitFor(() -> "The car is locked".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("1", server.data().get("devices.T1001.state.lock"));
    }
}
