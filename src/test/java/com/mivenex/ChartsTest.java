package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The car's statistics from the server drawn as a line chart and a pie chart. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void statisticsAreCharted() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Driving");

        LineChart line = AppHarness.find(root, LineChart.class);
        assertTrue(AppHarness.waitFor(() -> line.getData() != null));
        List<Float> km = new ArrayList<>();
        for (Object e : line.getData().getDataSets().get(0).getEntries())
            km.add(((com.github.mikephil.charting.data.Entry) e).getY());
        assertEquals(List.of(42f, 18f, 63f), km);
        assertEquals("Distance a day (km)", line.getDescription().text);

        PieChart pie = AppHarness.find(root, PieChart.class);
        DataSet<?> slices = pie.getData().getDataSets().get(0);
        List<String> labels = new ArrayList<>();
        for (Object e : slices.getEntries())
            labels.add(((PieEntry) e).getLabel() + "=" + ((PieEntry) e).getY());
        assertEquals(List.of("Driving=5.0", "Parked=17.0", "Idling=2.0"), labels);
    }
}
