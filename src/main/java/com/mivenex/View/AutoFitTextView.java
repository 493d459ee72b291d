/*
 * Shrinks a TextView's font to fit its padded width and its height on every draw. onDraw lets the
 * base class draw first, then passes the text and view size to refitText. refitText lowers a
 * copied paint's size one pixel at a time, first for width and then for line height, and applies
 * the result in pixels.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

    // 需要绘制的文本的画笔
    private Paint mTextPaint;
    // 需要绘制的文本的字体大小
    private float mTextSize;

    public AutoFitTextView(Context context) {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void refitText(String text, int textWidth, int textHeight) {

        // Null text, or a view not yet laid out with zero width, leaves the size unchanged.
        if (text == null) {
            return;
        }
        if (textWidth <= 0) {
            return;
        }

        // Trial sizes go on a copy, so the view's own paint is untouched until the final
        // setTextSize.
        mTextPaint = new Paint();
        mTextPaint.set(this.getPaint());

        // 获得文本显示的宽度像素
        int targetWidth = this.getWidth() - this.getPaddingLeft()
                - this.getPaddingRight();

        float widths[] = new float[text.length()];

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);

        textWidth = bounds.width();

        mTextSize = this.getTextSize();
        // Shrinks one unit at a time until the measured width is at least 10 px narrower than the
        // padded width or the size reaches 1 px; the first pass uses getTextBounds, later passes
        // the sum of getTextWidths.
        while ((textWidth - 1 * targetWidth) > -10 && mTextSize > 1) {
            // Example: padded width 100 and measured 95 gives 95-100=-5, which is above -10, so it
            // shrinks; it stops once the glyph widths sum to 90 px or less.
            mTextSize--;
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.getTextWidths(text, widths);
            float sum = 0;
            for (float w : widths) sum += w;
            textWidth = (int) Math.ceil(sum);
        }

        // Then keeps shrinking while ascent plus descent exceed the view height by more than 2 px.
        float tt = Math.abs(mTextPaint.ascent());
        float bb = Math.abs(mTextPaint.descent());
        while (tt + bb - textHeight > 2) {
            mTextSize--;
            mTextPaint.setTextSize(mTextSize);
            tt = Math.abs(mTextPaint.ascent());
            bb = Math.abs(mTextPaint.descent());
        }

        // 设置字体大小
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        refitText(this.getText().toString(), this.getWidth(), this.getHeight());
    }

}
