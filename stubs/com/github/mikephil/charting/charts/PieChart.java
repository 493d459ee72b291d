/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {
    float holeRadius = 50, rotation = 270;
    boolean entryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public void setHoleRadius(float r) { holeRadius = r; }
    public void setTransparentCircleRadius(float r) { }
    public void setRotationAngle(float a) { rotation = a; }
    public void setRotationEnabled(boolean e) { }
    public void setDrawCenterText(boolean e) { }
    public void setDrawEntryLabels(boolean e) { entryLabels = e; }

    @Override
    protected void drawData(Canvas canvas) {
        DataSet<?> set = data.getDataSets().get(0);
        float total = 0;
        for (Object e : set.getEntries())
            total += ((PieEntry) e).getY();
        float r = Math.min(getWidth(), getHeight()) / 2f - 10;
        RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        float angle = rotation;
        int i = 0;
        for (Object o : set.getEntries()) {
            PieEntry e = (PieEntry) o;
            float sweep = total > 0 ? 360 * e.getY() / total : 0;
            paint.setColor(set.getColor(i++));
            canvas.drawArc(oval, angle, sweep, true, paint);
            if (entryLabels) {
                double mid = Math.toRadians(angle + sweep / 2);
                paint.setColor(data.getValueTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(e.getLabel(), (float) (getWidth() / 2f + Math.cos(mid) * r * 0.75),
                        (float) (getHeight() / 2f + Math.sin(mid) * r * 0.75), paint);
            }
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * holeRadius / 100, paint);
    }
}
