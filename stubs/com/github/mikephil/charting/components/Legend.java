/* Stand-in for the MPAndroidChart chart renderer (not served here): keeps what it is given and draws it plainly. */
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    public LegendForm form = LegendForm.SQUARE;
    public float formSize = 8f, formLineWidth = 3f, textSize = 10f;
    public boolean wordWrap, enabled = true;

    public void setForm(LegendForm f) { form = f; }
    public void setFormSize(float s) { formSize = s; }
    public void setFormLineWidth(float w) { formLineWidth = w; }
    public void setTextSize(float s) { textSize = s; }
    public void setWordWrapEnabled(boolean w) { wordWrap = w; }
    public void setEnabled(boolean e) { enabled = e; }
}
