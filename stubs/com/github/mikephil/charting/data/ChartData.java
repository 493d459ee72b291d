/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ChartData {
    final List<DataSet<?>> sets = new ArrayList<>();
    boolean drawValues = true;
    int valueColor = Color.BLACK;
    float valueSize = 10f;

    public void setDrawValues(boolean d) { drawValues = d; }
    public void setValueTextColor(int c) { valueColor = c; }
    public void setValueTextSize(float s) { valueSize = s; }
    public List<DataSet<?>> getDataSets() { return sets; }
    public boolean isDrawValues() { return drawValues; }
    public int getValueTextColor() { return valueColor; }
}
