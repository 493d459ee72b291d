package com.mivenex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the car's fences from the server, one drawn on the map and its radius changed. */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    static Circle circle(GoogleMap map) {
        for (Circle c : map.getCircles())
            if (!c.isRemoved())
                return c;
        return null;
    }

    @Test
    public void aFenceFromTheServerIsDrawnAndResized() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Fences");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Name:Home") != null));

        AppHarness.click(root, "Name:Home");
        GoogleMap map = MapTest.map(root);
        assertTrue(AppHarness.waitFor(() -> circle(map) != null));
        assertEquals(22.5431, circle(map).getCenter().latitude, 1e-6);
        assertEquals(2000, circle(map).getRadius(), 0.1);

        AppHarness.find(root, SeekBar.class).setProgress(50);
        AppHarness.idle(100);
        assertEquals(5000, circle(map).getRadius(), 0.1);
    }
}
