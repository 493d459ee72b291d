package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackserver.TrackServer;

/** The vehicle list and choosing a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {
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
    public void vehicleListShowsTheServersCarsAndSelects() {
        AppHarness.click(root, "Vehicles");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Red van(IMIE:T1002)") != null));
        assertNotNull(((View) AppHarness.findText(root, "Red van(IMIE:T1002)").getParent().getParent()).findViewById(R.id.image).getBackground());
        AppHarness.click(root, "Red van(IMIE:T1002)");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Red van") != null));
        assertEquals("T1002", UtilsField.tid());
    }
}
