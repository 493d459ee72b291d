/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase {
    protected float granularity = 1f;
    protected Float axisMinimum;
    protected ValueFormatter formatter = new ValueFormatter();

    public void setGranularity(float g) { granularity = g; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public void setValueFormatter(ValueFormatter f) { formatter = f; }
    public ValueFormatter getValueFormatter() { return formatter; }
}
