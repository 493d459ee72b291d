/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {
    float groupSpace = -1, barSpace;

    public BarChart(Context context) {
        super(context);
    }

    /** Places the bars of each x side by side, with the given gaps (in x units). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        int n = data.getDataSets().size();
        float unit = maxX > minX ? (getWidth() - 20) / (maxX - minX + 1) : getWidth() - 20;
        float bar = unit * data.getBarWidth() / (groupSpace >= 0 ? n : 1);
        for (int s = 0; s < n; s++) {
            DataSet<?> set = data.getDataSets().get(s);
            paint.setColor(set.getColor(0));
            for (Entry e : set.getEntries()) {
                float left = 10 + (e.getX() - minX) * unit + (groupSpace >= 0 ? s * bar : 0);
                canvas.drawRect(left, py(e.getY()), left + bar, py(Math.max(0, minY)), paint);
            }
        }
        drawXLabels(canvas, data.getDataSets().get(0));
    }
}
