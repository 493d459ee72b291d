/*
 * Maps coordinates from a design space of _vw x _vh onto the view's real pixel size _iw x _ih,
 * which onSizeChanged records. When the screen is wider than the design, the four-argument getters
 * switch to height scaling, keeping sizes that are equal in design equal and centred where the
 * width scale puts them. A resize callback tells the owner when the size is known. start and stop
 * run a repeating tick that forwards a message to a handler supplied by the caller.
 */
package com.mivenex.View;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout
{
    /**
     * _iw and _ih are the real pixel size from onSizeChanged; _vw and _vh are the design size set
     * by callers.
     */
    public int _iw = 0;
    public int _ih = 0;
    public float _vw = 0;
    public float _vh = 0;
    public float _sx = 1;      // 比例
    public float _sy = 1;
    public float _top = 0;
    public float _min = 0;
    public float _max = 0;
    public float _weight = 0;
    public int _vid = 0;
    private int _init = 0;
    private int _xy = 0;		// 缩放方式：宽度缩放还是高度缩放，0=unknown,-1=按高度缩放，1=按宽度缩放
    public String _trans = "";
    private boolean _run = false;
    private String _title = "";
    
    Handler hRotate;
    private Handler _timer;
    private int _delay;

    public String trans()
    {
        return (_trans == null ? "" : _trans);
    }
    
    public void setTitle(String title)
    {
        _title = title;
    }
    
    public String title()
    {
        return _title;
    }

    public interface onResize
    {
        void layoutResize();
    }

    private onResize _call;

    /**
     * When the size is already known the callback fires at once and sets _init, so onSizeChanged
     * will not fire it again; registered earlier, it fires on every size change instead.
     */
    public void setCallback(onResize call)
    {
        _call = call;
        if (_iw != 0 && _ih != 0)
        {
            _call.layoutResize();
            _init = 1;
        }
    }

    public MyRelativeLayout(Context context)
    {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public float getX(float nLeft)
    {
        chekcXY();
        return _sx * nLeft;
    }

    /**
     * Scales a vertical value with the horizontal factor, so a length matches the same length
     * given to getX.
     */
    public float getYofX(float ny)
    {
        chekcXY();
        return _sx * ny;
    }

    public float getY(float nTop)
    {
        chekcXY();
        return _sy * nTop;
    }

    /**
     * Recomputes only when all four sizes are positive, otherwise the last factors stay (1 and 1
     * at first). E.g. 1080x1920 against a 720x1280 design gives _sx = _sy = 1.5 and equal ratios,
     * so _xy = 1; 1920x1080 against 1280x800 gives ratios 1.78 and 1.6, so _xy = -1.
     */
    private void chekcXY()
    {
        if (_iw > 0 && _vw > 0 && _vh > 0 && _ih > 0)
        {
            _sx = _iw / _vw;
            _sy = _ih / _vh;
            float rate = (float) (_iw) / (_ih);     // 实际比例
            float rate1 = ((_vw) / (_vh));  // 用于对比的比例
            if (rate - rate1 > 0.0001)      // 说明高度不足，须按高度缩放
                _xy = -1;
            else
                _xy = 1;
        }
    }

    /**
     * With height scaling, 0 and the full design width snap to the edges. When left equals nTop,
     * the element is centred on its width-scaled centre but sized by _sy; e.g. _sx 1.5, _sy 1.35,
     * nLeft 100, left = nTop = 40 gives 180 - 27 = 153.
     */
    public float getX(float nLeft, float left, float nTop)
    {
        chekcXY();
        if (_xy < 0)        // 按高度缩放 （屏幕宽的屏幕情况）
        {
            if (nLeft == (float) 0.0)
                return (float) 0.0;

            if (Math.abs(nLeft - _vw) < 0.001)
                return _iw;

            if (Math.abs(left - nTop) < 0.001)
                return _sx * (nLeft + left / 2) - (_sy * nTop) / 2;
        }
        return _sx * nLeft;
    }

    /**
     * Same snapping as getX with height scaling; when right equals nTop it returns the
     * height-scaled size _sy * nTop if nRight also equals right, else the same centred formula.
     * Any other case scales by _sx.
     */
    public float getW(float nRight, float right, float nTop)
    {
        chekcXY();
        float value;
        if (_xy < 0)
        {
            if (nRight == (float) 0.0)
                return (float) 0.0;

            if (Math.abs(nRight - _vw) < 0.001)
                return _iw;

            if (Math.abs(right - nTop) < 0.001)
            {
                if (Math.abs(nRight - right) < 0.001)
                    return _sy * nTop;
                float g = _sx * (nRight + right / 2) - (_sy * nTop) / 2;
                return g;
            }
        }
        return _sx * nRight;
    }

    /**
     * A value that reaches the design bottom (nTop + left within 0.1 of _vh) is anchored there as
     * _ih less the height from getH. Height scaling otherwise just scales by _sy; width scaling
     * snaps 0 and _vh to the edges and centres when nLeft equals left.
     */
    public float getY(float nTop, float top, float nLeft, float left)
    {
        chekcXY();
        float g;
        if (Math.abs(nTop + left - _vh) < 0.1)
            g = _ih - this.getH(left, top, nLeft, left);
        else
        {
            if (_xy < 0)
            	return nTop * _sy;
            if (Math.abs(nTop) < 0.01)
                return 0;
            if (Math.abs(nTop - _vh) < 0.001)
                return _ih;
            if (Math.abs(nLeft - left) < 0.001)
            {
                g = _sy * (nTop + left / 2) - (_sx * nLeft) / 2;
                return g;
            }
            return nTop * _sy;
        }
        return g;
    }

    /**
     * A top near 0 returns -2, the value of LayoutParams.WRAP_CONTENT. When nBottom equals nTop
     * the size comes from getW so it matches the horizontal scaling; otherwise the height is
     * snapped, centred or scaled by _sy as in getY.
     */
    public float getH(float nBottom, float bottom, float nTop, float top)
    {
        chekcXY();
        if (Math.abs(top) < 0.01)
            return -2;
        if (_xy < 0)
        {
            if (nBottom == nTop)
                return getW(nTop, nTop, top);
            return nBottom * _sy;
        }
        if (nBottom == nTop)
            return getW(nTop, nTop, top);
        if (Math.abs(nBottom) < 0.01)
            return 0;
        if (Math.abs(nBottom - _vh) < 0.001)
            return _ih;
        if (Math.abs(nTop - top) < 0.001)
        {
            if (Math.abs(nBottom - nTop) < 0.001)
                return _sx * nTop;
            float g = _sy * (nBottom + top / 2) - (_sx * nTop) / 2;
            return g;
        }
        return nBottom * _sy;
    }

    /**
     * Copies the new size into this view's own layout params and into _iw and _ih; the callback
     * runs only while _init is 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (!this.isInEditMode())
        {
            android.view.ViewGroup.LayoutParams lParams = this.getLayoutParams();
            lParams.width = w;
            _iw = w;
            lParams.height = h;
            _ih = h;
            if (_call != null && _init == 0)
                _call.layoutResize();
        }
    }
    
    /**
     * The internal handler is made once on the main looper. A call while running only swaps the
     * target handler and delay, which take effect on the next tick, without starting a second
     * loop.
     */
    public void start(Handler cb, int dt)
    {
        _timer = cb;
        _delay = dt;
        if (hRotate == null)
            hRotate = new Handler(Looper.getMainLooper())
            {
                public void handleMessage(android.os.Message msg)
                {
                    if (_run && _timer != null)
                    {
                        // Each tick posts message 0 to the caller's handler, then schedules the
                        // next tick after _delay ms.
                        _timer.sendEmptyMessage(0);
                        hRotate.sendEmptyMessageDelayed(0, _delay);
                    }
                }
            };
        if (!_run)
        {
            _run = true;
            hRotate.sendEmptyMessageDelayed(0, _delay);
        }
    }    
    
    public void stop()
    {
        // Clearing _run and removing the queued tick ends the loop at once.
        _run = false;
        if (hRotate != null)
            hRotate.removeMessages(0);
        _timer = null;
    }    
}
