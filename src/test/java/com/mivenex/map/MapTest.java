package com.mivenex.map;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackserver.TrackServer;

/** Jobs 9 and 10: the car on the map, moved by its status link, and the route it follows. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    static GoogleMap map(View root) {
        GoogleMap[] m = new GoogleMap[1];
        AppHarness.find(root, MapView.class).getMapAsync(g -> m[0] = g);
        AppHarness.idle(100);
        return m[0];
    }

    static boolean carAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers())
            if (!m.isRemoved() && Math.abs(m.getPosition().latitude - lat) < 1e-6
                    && Math.abs(m.getPosition().longitude - lng) < 1e-6)
                return true;
        return false;
    }

    @Test
    public void theCarMovesOnTheMap() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Map");
        GoogleMap map = map(root);
        assertTrue(AppHarness.waitFor(() -> carAt(map, 22.5431, 114.0579)));
        server.report("T1001", "lloc.lat", "22.6000");
        assertTrue(AppHarness.waitFor(() -> carAt(map, 22.6000, 114.0579)));

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.idle(500);
        AppHarness.click(root, "Follow");
        GoogleMap flow = map(root);
        server.report("T1001", "lloc.lat", "22.6100");
        assertTrue(AppHarness.waitFor(() -> !flow.getPolylines().isEmpty()
                && last(flow).getPoints().get(1).latitude == 22.6100));
        server.report("T1001", "lloc.lng", "114.0700");
        assertTrue(AppHarness.waitFor(() -> last(flow).getPoints().get(0).latitude == 22.6100
                && last(flow).getPoints().get(1).longitude == 114.0700));

        // a map already on screen is ready, and sets up, before its location client connects
        MapView early = new MapView(main);
        main.addContentView(early, new ViewGroup.LayoutParams(10, 10));
        GoogleMapImp imp = new GoogleMapImp();
        imp.init(early);
        imp.onCreate(null);
        AppHarness.idle(100);
    }

    static Polyline last(GoogleMap map) {
        return map.getPolylines().get(map.getPolylines().size() - 1);
    }
}
