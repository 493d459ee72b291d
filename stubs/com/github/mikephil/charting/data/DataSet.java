/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    final List<T> entries;
    final String label;
    List<Integer> colors = new ArrayList<>();

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
        this.label = label;
        colors.add(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setColor(int c) {
        colors.clear();
        colors.add(c);
    }

    public void setAxisDependency(YAxis.AxisDependency d) { }
    public void setColors(List<Integer> c) { colors = new ArrayList<>(c); }
    public List<T> getEntries() { return entries; }
    public String getLabel() { return label; }
    public int getColor(int i) { return colors.get(i % colors.size()); }
}
