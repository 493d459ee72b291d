package com.mivenex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.mivenex.Activity.MainActivity;
import com.mivenex.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** A day's trip fetched from the server and played back on the map. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void aDaysTripPlaysBack() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Trips");

        // the day of the trips in server.json
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(1797000000L * 1000);
        DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
        pick.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        GoogleMap map = MapTest.map(root);
        SeekBar bar = AppHarness.find(root, SeekBar.class);
        assertTrue(AppHarness.waitFor(() -> bar.getProgress() >= 2));
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        // the playing car has left the start of the route and stays on it
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getPosition().latitude > 22.5431 + 1e-6
                && m.getPosition().latitude <= 22.5500 && m.getPosition().longitude <= 114.0700));
    }
}
