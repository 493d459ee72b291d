/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/** Shows its map plainly: lines, circles and marker icons around the camera; a tap clicks it. */
public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle state) { }
    public void onResume() { }
    public void onPause() { }
    public void onSaveInstanceState(Bundle state) { }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP)
            map.click((int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(0x55, 0x6B, 0x2F) : Color.rgb(0xEE, 0xEA, 0xE0));
        Projection p = map.getProjection();
        double metresPerPixel = p.degreesPerPixel() * 111320;
        for (Circle c : map.circles) {
            if (c.isRemoved())
                continue;
            Point s = p.toScreenLocation(c.getCenter());
            float r = (float) (c.getRadius() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.fill);
            canvas.drawCircle(s.x, s.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.strokeWidth);
            paint.setColor(c.stroke);
            canvas.drawCircle(s.x, s.y, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : map.polylines) {
            if (l.isRemoved())
                continue;
            paint.setColor(l.color);
            paint.setStrokeWidth(l.width);
            for (int i = 1; i < l.getPoints().size(); i++) {
                Point a = p.toScreenLocation(l.getPoints().get(i - 1)), b = p.toScreenLocation(l.getPoints().get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        for (Marker m : map.markers) {
            if (m.isRemoved())
                continue;
            Point s = p.toScreenLocation(m.getPosition());
            if (m.getIcon() != null && m.getIcon().bitmap != null) {
                canvas.drawBitmap(m.getIcon().bitmap, s.x - m.getIcon().bitmap.getWidth() * m.anchorU,
                        s.y - m.getIcon().bitmap.getHeight() * m.anchorV, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(s.x, s.y, 12, paint);
            }
        }
    }
}
