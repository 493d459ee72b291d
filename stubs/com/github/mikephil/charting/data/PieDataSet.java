/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    float sliceSpace;
    ValuePosition yPosition = ValuePosition.INSIDE_SLICE;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public void setSliceSpace(float s) { sliceSpace = s; }
    public void setYValuePosition(ValuePosition p) { yPosition = p; }
    public void setValueLineColor(int c) { }
    public void setValueLinePart1OffsetPercentage(float p) { }
    public void setHighlightEnabled(boolean h) { }
}
