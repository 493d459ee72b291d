/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public void setDragEnabled(boolean e) { }
    public void setScaleEnabled(boolean e) { }
    public void setScaleXEnabled(boolean e) { }
    public void setScaleYEnabled(boolean e) { }
    public void setPinchZoom(boolean e) { }
    public void setDoubleTapToZoomEnabled(boolean e) { }
    public void setHighlightPerDragEnabled(boolean e) { }
    public void setDrawGridBackground(boolean e) { }
    public void setDrawBorders(boolean e) { }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStrokeWidth(3);
        for (DataSet<?> set : data.getDataSets()) {
            List<? extends Entry> es = set.getEntries();
            paint.setColor(set.getColor(0));
            for (int i = 1; i < es.size(); i++)
                canvas.drawLine(px(es.get(i - 1).getX()), py(es.get(i - 1).getY()),
                        px(es.get(i).getX()), py(es.get(i).getY()), paint);
            for (Entry e : es)
                canvas.drawCircle(px(e.getX()), py(e.getY()), 4, paint);
        }
        drawXLabels(canvas, data.getDataSets().get(0));
    }
}
