package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;

/**
 * A tab page of the main activity. Once an activity is set (the tab bar's "slider"), a
 * sideways fling on the page moves to the neighbouring tab: to the right the previous one
 * (onFling(1)), to the left the next one (onFling(2)).
 */
public class TabRelativeLayout extends RelativeLayout {
    private MainActivity _act;
    private final GestureDetector _gesture;

    public TabRelativeLayout(Context context) {
        this(context, null);
    }

    public TabRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (_act == null || e1 == null || Math.abs(vx) < Math.abs(vy) * 2)
                    return false;
                _act.onFling(vx > 0 ? 1 : 2);
                return true;
            }
        });
    }

    public void setActivite(MainActivity act) {
        _act = act;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return _gesture.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }
}
