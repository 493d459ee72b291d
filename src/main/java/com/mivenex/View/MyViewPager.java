/*
 * A ViewPager whose paging can be switched off with setScroll; while off, it neither intercepts
 * nor handles touches, so swipes stay with its children.
 */
package com.mivenex.View;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyViewPager extends ViewPager
{

    public MyViewPager(Context context)
    {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean dispatchTouchEvent(MotionEvent ev)
    {

        return super.dispatchTouchEvent(ev);

    }

    /**
     * Returns true for every view, whatever its class name, so when ViewPager asks whether a child
     * under the finger can scroll by dx it is told yes and leaves that drag to the child.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView")) {
            return true;
        } else if (v.getClass().getName().equals("com.amap.api.maps.MapView")
                || v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment")) {
            return true;
        } else if (v.getClass().getName().equals("com.google.android.gms.maps.MapView")
                || v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")) {
            return true;
        } else if (v.getClass().getName().equals("android.widget.RadioGroup")) {
        } else if (v.getClass().getName().equals("android.widget.RadioButton")) {
        }

        return true;
    }

    public boolean isScroll = false;

    /**
     * Defers to ViewPager only while isScroll is true; returning false lets every event pass
     * through to the children.
     */
    public boolean onInterceptTouchEvent(MotionEvent arg0)
    {
        if (isScroll)
        {
            return super.onInterceptTouchEvent(arg0);
        }
        else
        {
            return false;
        }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (isScroll)
        {
            return super.onTouchEvent(event);
        }
        else
            return false;
    }

    public void setScroll(boolean isscroll)
    {
        isScroll = isscroll;
    }

}
