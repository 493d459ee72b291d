/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class Chart<T extends ChartData> extends View {
    protected T data;
    protected Description description = new Description();
    protected final Legend legend = new Legend();
    protected final XAxis xAxis = new XAxis();
    protected String noDataText = "No chart data available.";
    protected int noDataColor = Color.GRAY;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float minX, maxX, minY, maxY;

    public Chart(Context context) {
        super(context);
    }

    public void setData(T d) {
        data = d;
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        if (d != null)
            for (DataSet<?> s : d.getDataSets())
                for (Entry e : s.getEntries()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, Math.min(0, e.getY()));
                    maxY = Math.max(maxY, e.getY());
                }
        invalidate();
    }

    public T getData() { return data; }
    public void notifyDataSetChanged() { setData(data); }
    public Description getDescription() { return description; }
    public void setDescription(Description d) { description = d; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public void setNoDataText(String t) { noDataText = t; }
    public void setNoDataTextColor(int c) { noDataColor = c; }
    public void setTouchEnabled(boolean e) { }
    public void setDragDecelerationEnabled(boolean e) { }
    public void setDragDecelerationFrictionCoef(float f) { }
    public void setHighlightPerTapEnabled(boolean e) { }
    public void setExtraOffsets(float l, float t, float r, float b) { }

    protected boolean empty() {
        if (data == null)
            return true;
        for (DataSet<?> s : data.getDataSets())
            if (!s.getEntries().isEmpty())
                return false;
        return true;
    }

    /** The view position of a value, between the chart's lowest and highest value. */
    protected float px(float x) {
        return maxX > minX ? 10 + (getWidth() - 20) * (x - minX) / (maxX - minX) : getWidth() / 2f;
    }

    protected float py(float y) {
        float h = getHeight() - 40;
        return maxY > minY ? 10 + h - h * (y - minY) / (maxY - minY) : 10 + h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(24);
        if (empty()) {
            paint.setColor(noDataColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        drawData(canvas);
        if (description.enabled && !description.text.isEmpty()) {
            paint.setColor(description.textColor);
            paint.setTextAlign(description.align);
            canvas.drawText(description.text, Float.isNaN(description.x) ? getWidth() - 10 : description.x,
                    Float.isNaN(description.y) ? getHeight() - 10 : description.y, paint);
        }
    }

    /** Draws the x axis labels under the values. */
    protected void drawXLabels(Canvas canvas, DataSet<?> set) {
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getEntries())
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis), px(e.getX()), getHeight() - 6, paint);
    }

    protected abstract void drawData(Canvas canvas);
}
