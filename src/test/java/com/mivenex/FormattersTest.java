package com.mivenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The details page shows the car's values through their formatters. */
@RunWith(RobolectricTestRunner.class)
public class FormattersTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void detailsAreFormatted() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Details");

        assertNotNull(AppHarness.findText(root, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1797000000000L))));
        assertNotNull(AppHarness.findText(root, "22.5431,114.0579"));
        assertNotNull(AppHarness.findText(root, "*******0001"));
        assertNotNull(AppHarness.findText(root, "12.03"));
        long days = (1830000000L - System.currentTimeMillis() / 1000) / 86400;
        assertTrue(AppHarness.findText(root, "" + days) != null || AppHarness.findText(root, "" + (days - 1)) != null);
    }
}
