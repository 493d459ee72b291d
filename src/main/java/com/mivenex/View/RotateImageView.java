package com.mivenex.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Draws a bitmap turned by an angle (degrees, clockwise) around a centre point. */
public class RotateImageView extends View {
    private Bitmap _bmp;
    private float _cx, _cy, _degree;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public RotateImageView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bmp) {
        _bmp = bmp;
    }

    public void setCenter(float cx, float cy) {
        _cx = cx;
        _cy = cy;
    }

    public void setDegree(float degree) {
        _degree = degree;
    }

    public void setDegree(int degree) {
        setDegree((float) degree);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_bmp == null)
            return;
        canvas.save();
        canvas.rotate(_degree, _cx, _cy);
        canvas.drawBitmap(_bmp, _cx - _bmp.getWidth() / 2f, _cy - _bmp.getHeight() / 2f, _paint);
        canvas.restore();
    }
}
