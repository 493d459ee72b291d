/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData {
    float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        for (IBarDataSet s : dataSets)
            sets.add((DataSet<?>) s);
    }

    public void setBarWidth(float w) { barWidth = w; }
    public float getBarWidth() { return barWidth; }
}
