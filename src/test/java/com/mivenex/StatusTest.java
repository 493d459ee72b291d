package com.mivenex;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackserver.TrackServer;

/** The status fields of the chosen vehicle, refreshed over the status link. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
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
    public void statusChangeOnTheServerReachesTheFields() {
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Locked") != null));
        server.report("T1001", "state.lock", "0");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Unlocked") != null));
    }
}
