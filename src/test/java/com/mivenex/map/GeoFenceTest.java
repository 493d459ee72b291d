package com.mivenex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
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

/** The car's fences from the server, one drawn on the map and its radius changed. */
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
        // a radius between two slider steps is kept as it is
        AppHarness.startServer().data().set("fences.T1001.g1.gis_path", "22.5431,114.0579,2050");
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Fences");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Name:Home") != null));

        AppHarness.click(root, "Name:Home");
        GoogleMap map = MapTest.map(root);
        assertTrue(AppHarness.waitFor(() -> circle(map) != null));
        assertEquals(22.5431, circle(map).getCenter().latitude, 1e-6);
        assertEquals(2050, circle(map).getRadius(), 0.1);

        // the user moves the slider one step to the right
        SeekBar bar = AppHarness.find(root, SeekBar.class);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHarness.idle(100);
        assertEquals((20 + bar.getKeyProgressIncrement()) * 100, circle(map).getRadius(), 0.1);
    }
}
