package com.mivenex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;
import com.mivenex.core.R;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The car's address from the server, navigation to the car, and an installed map app. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void addressNavigationAndMapApp() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Map");

        AppHarness.click(root, "Address");
        assertTrue(AppHarness.waitFor(() -> UtilsApp.gsRuntime().get("runtime.addr").equals("22.5431, 114.0579")));

        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHarness.click(root, "Go");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Go");
        Intent go = shadowOf(main).getNextStartedActivity();
        assertEquals("geo:0,0?q=22.5431,114.0579( Location vehicle)", go.getData().toString());
        // with another map type the first of the offered ways goes to the car as well
        UtilsField.setMapType("gaode");
        AppHarness.click(root, "Go");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        AppHarness.idle(100);
        UtilsField.setMapType("");
        assertEquals(go.getData(), shadowOf(main).getNextStartedActivity().getData());

        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(main.getPackageManager()).installPackage(amap);
        AppHarness.click(root, "Map app");
        assertEquals("androidamap://navi", shadowOf(main).getNextStartedActivity().getData().toString());
    }
}
