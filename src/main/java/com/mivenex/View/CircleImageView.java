package com.mivenex.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Shows a picture (an avatar) cut to the largest circle of the view, scaled to cover it. */
public class CircleImageView extends View {
    private Bitmap _bmp;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        super(context);
    }

    public void setImageBitmap(Bitmap bmp) {
        _bmp = bmp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (_bmp == null || w == 0 || h == 0)
            return;
        BitmapShader shader = new BitmapShader(_bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = Math.max((float) w / _bmp.getWidth(), (float) h / _bmp.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - _bmp.getWidth() * scale) / 2, (h - _bmp.getHeight() * scale) / 2);
        shader.setLocalMatrix(m);
        _paint.setShader(shader);
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, _paint);
    }
}
