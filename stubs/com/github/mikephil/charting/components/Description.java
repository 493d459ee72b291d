/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;

public class Description {
    public String text = "";
    public int textColor = Color.BLACK;
    public Paint.Align align = Paint.Align.RIGHT;
    public float x = Float.NaN, y = Float.NaN;
    public boolean enabled = true;

    public void setText(String t) { text = t; }
    public void setTextColor(int c) { textColor = c; }
    public void setTextAlign(Paint.Align a) { align = a; }
    public void setPosition(float px, float py) { x = px; y = py; }
    public void setEnabled(boolean e) { enabled = e; }
}
