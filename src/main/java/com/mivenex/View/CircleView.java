/*
 * Lays out a ring of image buttons, built from a TreeNode config, around the centre of the view,
 * optionally with a text label under each, and lets the user spin the ring by dragging. init
 * creates the views and records each button's config row by index, and updateButton places every
 * button from the shared angle fields. dispatchTouchEvent changes those fields on each drag step.
 * A release after a long enough drag hands a decaying speed to the hRotate handler, which keeps
 * turning the ring; a release without a drag is hit-tested against the buttons and runs the
 * command of the row under the finger.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CircleView extends RelativeLayout
{
    TreeNode _node;
    /**
     * Centre of the ring in this view's coordinates, half of the rect's width and height.
     */
    float _cx, _cy;
    /**
     * _r_btn is half the side of a button; _h_lab is the unit for label height and text size.
     */
    float _r_btn, _h_lab;
    /**
     * _r_btn_center is the ring radius on which button centres sit; _w_btn is the button side,
     * twice _r_btn.
     */
    float _r_btn_center, _w_btn;
    /**
     * Read from the config "label" value; any non-zero value adds a TextView under each button,
     * kept in _labels at the same index.
     */
    int _label;         // 0 - no label
    TreeNode _items;
    List<ImageView> _buttons = new ArrayList<ImageView>();
    List<TextView> _labels = new ArrayList<TextView>();
    /**
     * Button index to config row, filled in init and read by onClick through the index stored as
     * each button's tag.
     */
    Map<Integer, TreeNode> _map = new ArrayMap<Integer, TreeNode>();
    /**
     * Button i sits at angle _initangle + _angle + _rotate + _rate * i radians; _angle holds the
     * finished turns, and _rotate holds only the offset of a drag in progress.
     */
    float _initangle = (float) 0.0;     // 当前angle初始值
    float _lastAngle = (float) 0.0;     // 上次的angle
    float _rotate = (float) 0.0;        // 当前rotate
    float _lastRotate = (float) 0.0;    // 上次的rotate
    float _angle = (float) 0.0;         // 当前angle
    float _rate = (float) 0.0;          // 项目间角度
    float _calAngle = (float) 0.0;      // 当前计算角度总和
    int _calCount = 0;                  // 当前计算角度次数
    float _auAngle = (float) 0.0;       // 当前autoangle
    /**
     * 0 right after a press; 1 once a move passes the angle threshold.
     */
    int _move;                          // 拖动标记,用于检查是否为点击
    boolean _route = false;

    class FPoint
    {
        float x;
        float y;
    }

    FPoint _point;              // 当前点坐标
    FPoint _lastPoint;          // 上次点坐标
    FPoint _curPoint;           // 当前点坐标

    public CircleView(Context context)
    {
        super(context);
    }

    public void init(TreeNode cfg, Rect rect)
    {
        int i = -1;
        float width = rect.width();
        float height = rect.height();

        _node = cfg;
        _buttons.clear();
        _labels.clear();

        // Shorter side less 1%, used only for the fallback ring radius below.
        float r = (width > height) ? height * 0.99f : width * 0.99f;
        // rect.width() / 2 is integer division, so an odd width loses half a pixel before the
        // float is stored.
        _cx = rect.width() / 2;
        _cy = rect.height() / 2;
        float r_btn_center = _cx * _node.getFloat("style.rate.center") / 2;
        _r_btn = _cx * _node.getFloat("style.rate.radius") / 2;
        _h_lab = _cx * _node.getFloat("style.rate.label") / 2;
        // A rate that yields under one pixel falls back to a sixth of r; e.g. a 600x400 rect gives
        // r = 396, so r_btn_center = 66 and _r_btn_center = 132, and a fallback _r_btn is also
        // 132, making _w_btn 264.
        if (r_btn_center < 1)
            r_btn_center = r / 3 / 2;
        if (_r_btn < 1)
            _r_btn = r_btn_center * 2;
        _r_btn_center = r_btn_center * 2;
        _w_btn = _r_btn * 2;
        ImageView image;

        // The background is added before any button, and RelativeLayout draws children in the
        // order they were added, so it stays beneath the ring.
        if (!_node.get("style.background.image").isEmpty())
        {
            image = new ImageView(getContext());
            image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), _node.get("style.background.image")));
            LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lParams.leftMargin = 0;
            lParams.topMargin = 0;
            lParams.width = rect.width();
            lParams.height = rect.height();
            addView(image, lParams);
        }

        _label = _node.getInt("label");
        _initangle = _node.getFloat("angle");
        _items = _node.node("items");
        // The iteration order of this set fixes each row's index i and so its place around the
        // ring.
        Set<String> items = _items.enumerator(-1);
        Iterator<String> li = items.iterator();
        // Equal spacing around the circle: 6 items give 2π/6 ≈ 1.047 rad (60°). An empty set gives
        // an infinite double, and no buttons are made.
        _rate = (float) (Math.PI * 2 / items.size());
        i = -1;
        while (li.hasNext())
        {
            final TreeNode row = _items.node(li.next());
            i++;

            double centerX, centerY;
            double width_btn = _w_btn;
            centerX = _cx + (r_btn_center * Math.cos(_initangle + _angle + _rotate + _rate * i));
            centerY = _cy + (r_btn_center * Math.sin(_initangle + _angle + _rotate + _rate * i));

            TextView textview;

            if (_label == 0)
            {
                textview = null;
                r_btn_center = _r_btn;
                width_btn = _w_btn;
                image = new ImageView(getContext());
                image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), row.get("normal")));
                // The pressed-image swap is attached only when the row names a non-empty
                // "selected" image.
                if (!row.get("selected").isEmpty())
                {
                    final ImageView btn = image;
                    image.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent event)
                        {
                            // Shows the selected image while pressed or moving and restores the
                            // normal image on any other action; returning true keeps the later
                            // events of the press coming here, after the ring has handled them.
                            if (event.getAction() == MotionEvent.ACTION_DOWN
                                    || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                                    || event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                                    || event.getAction() == MotionEvent.ACTION_MOVE)
                                btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), row.get("selected")));
                            else
                                btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), row.get("normal")));
                            return true;
                        }
                    });
                }
            }
            else
            {
                r_btn_center = _r_btn;
                height = _h_lab;
                width_btn = _w_btn;
                image = new ImageView(getContext());
                image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), row.get("normal")));

                textview = new TextView(getContext());
                textview.setText(Lang.get(row, "label"));
                textview.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // Text size follows the label height converted by DensityUtil.px2dip, scaled by
                // 1.5.
                textview.setTextSize((float) (DensityUtil.px2dip(getContext(), _h_lab) * 1.5));
                String color = row.get("style.label.color");
                if (!color.isEmpty())
                    textview.setTextColor(DensityUtil.getRgb(color));
                else
                    textview.setTextColor(DensityUtil.getRgb("000000"));
                String s1 = row.get("style.label.font");
                if (!s1.isEmpty())
                {
                    Typeface tf = FontUtil.getFont(getContext(), s1);
                    if (tf != null)
                        textview.setTypeface(tf);
                }
                s1 = row.get("style.label.background");
                // "transparent" in any case uses the bundled drawable; a value starting with '@'
                // is resolved by ResUtil and applied only for an id above 0; anything else is
                // loaded as an asset image.
                if (s1.equalsIgnoreCase("transparent"))
                    textview.setBackgroundResource(R.drawable.transparent);
                else if (!s1.isEmpty())
                {
                    if (s1.charAt(0) == '@')
                    {
                        int resId = ResUtil.getDraw(s1);
                        if (resId > 0)
                            textview.setBackgroundResource(resId);
                    }
                    else
                        textview.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, s1));
                }
            }

            // The tag is the index used by onClick to find the row in _map.
            image.setTag(i);
            _map.put(i, row);
            _buttons.add(image);
            addView(image);
            if (textview != null)
            {
                addView(textview);
                _labels.add(textview);
            }
        }
        // The views were added without positions; this call gives each button, and each label, its
        // margins and size on the ring.
        updateButton();
    }

    /**
     * Runs the ring's own drag and tap logic before the children see the event. It measures each
     * touch as an angle around the centre, so only the direction from the centre matters, not the
     * distance.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int i = 0;
        int lastMove = _move;
        FPoint point = new FPoint();
        point.x = ev.getX();
        point.y = ev.getY();
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                _point = point;

                _move = 0;
                // atan2 gives the press angle around the centre in the range -π to π; every later
                // drag offset is measured from this fixed value.
                _lastAngle = (float) Math.atan2(_point.y - _cy, _point.x - _cx);
                _lastRotate = _lastAngle;
                _calAngle = (float) 0.0;
                _calCount = 0;
                // Zeroing the fling speed also stops a fling in progress: the next hRotate tick
                // multiplies 0 by 0.9, adds nothing and does not reschedule.
                _auAngle = (float) 0.0;
                updateButton();
                break;

            case MotionEvent.ACTION_MOVE:
                _move = 1;

                _lastRotate = _rotate;

                float angle = (float) Math.atan2(point.y - _cy, point.x - _cx);
                // Moves under 0.005 rad (about 0.29°) from the press angle are ignored, so a
                // slightly shaky tap still counts as a click.
                if (Math.abs(_lastAngle - angle) > 0.005)
                {
                    _calAngle += angle;
                    // The number of moves past the threshold decides in onAnimateStart whether the
                    // release starts a fling.
                    _calCount++;
                    // The offset is from the press angle, not from the previous move; crossing the
                    // ±π line makes it jump by 2π, which cos and sin place at the same spot.
                    _rotate = angle - _lastAngle;

                    updateButton();
                }
                else
                    _move = lastMove;   // too small a movement does not count as a drag
                break;
            case MotionEvent.ACTION_UP:
                if (_move > 0)
                {
                    _move = 1;
                    _lastRotate = _rotate;
                    angle = (float) Math.atan2(point.y - _cy, point.x - _cx);
                    _rotate = angle - _lastAngle;
                    updateButton();
                    // _add is the change in the last drag step, used as the release speed; e.g. a
                    // last step of 0.05 rad gives _auAngle = 0.4.
                    _add = _rotate - _lastRotate;
                    // The drag offset is folded into _angle before _rotate is zeroed, so the ring
                    // stays where the finger left it.
                    _angle += _rotate;
                    _auAngle = (float) (_add * 8.0);
                    _rotate = (float) 0.0;
                    onAnimateStart();
                }
                else
                {
                    _lastRotate = (float) 0.0;
                    _rotate = (float) 0.0;
                    _calCount = 0;
                    float x, y;
                    // Hit test in button boxes: x and y are offsets from a button's centre, its
                    // top-left plus _r_btn; e.g. a button at left 100 with _r_btn 50 and a touch
                    // at 130 gives x = -20, inside. The first match in list order wins.
                    for (i = 0; i < _buttons.size(); i++)
                    {
                        ImageView imageView = _buttons.get(i);
                        x = point.x - imageView.getX() - _r_btn;
                        y = point.y - imageView.getY() - _r_btn;
                        if (Math.abs(x) < _r_btn && Math.abs(y) < _r_btn)
                        {
                            onClick(imageView);
                            break;
                        }
                    }
                }
                Log.i("lzhCircle", "ACTION_UP" + _move);
                updateButton();
                break;
        }
        // Passes the event on to the child views, whose listener set in init shows the pressed
        // image, and always consumes it.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Maps the button's tag back to its config row and passes the row to CmdHelper.execute; an
     * index without a row does nothing.
     */
    private void onClick(ImageView btn)
    {
        int i = (Integer)btn.getTag();
        TreeNode row = _map.get(i);
        if (row != null)
            CmdHelper.execute(row, -1, null, false, "");
    }

    /**
     * Places each button with its centre on the ring of radius _r_btn_center and its top-left at
     * the centre less half _w_btn; e.g. angle 0, _cx 300, radius 132 and _w_btn 100 give a centre
     * x of 432 and a left margin of 382. New layout params on each call move the views.
     */
    private void updateButton()
    {
        double centerX, centerY;
        double r_center = _r_btn_center;
        for (int i = 0; i < _buttons.size(); i++)
        {
            ImageView btn = _buttons.get(i);
            centerX = _cx + (r_center * Math.cos(_initangle + _angle + _rotate + _rate * i));
            centerY = _cy + (r_center * Math.sin(_initangle + _angle + _rotate + _rate * i));

            float x = (float) (centerX) - _w_btn / 2;
            float y = (float) (centerY) - _w_btn / 2;
            if (_label == 0)
            {
                LayoutParams imageparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                imageparams.leftMargin = (int) x;
                imageparams.topMargin = (int) y;
                imageparams.width = (int) _w_btn;
                imageparams.height = (int) _w_btn;
                btn.setLayoutParams(imageparams);
            }
            else
            {
                LayoutParams imageparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                imageparams.leftMargin = (int) x;
                imageparams.topMargin = (int) y;
                imageparams.width = (int) _w_btn;
                imageparams.height = (int) _w_btn;

                TextView textView = _labels.get(i);
                LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // The label starts half a label height above the button's bottom edge, overlapping
                // it, and is as wide as the button and 2 × _h_lab tall.
                lParams.topMargin = (int) (y + _w_btn - _h_lab / 2);
                lParams.leftMargin = (int) x;
                lParams.width = (int) _w_btn;
                lParams.height = (int) (_h_lab * 2);

                btn.setLayoutParams(imageparams);
                textView.setLayoutParams(lParams);
            }
        }
    }

    /**
     * Speed of the last drag step at release, in radians per touch event.
     */
    float _add;
    /**
     * Runs on the main looper, so each tick can move the views directly.
     */
    Handler hRotate = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(android.os.Message msg)
        {
            // Each 20 ms tick decays the speed by 10% and advances the ring; it stops once speed
            // magnitude drops to 0.01 or below, in either direction.
            _auAngle = _auAngle * 0.9f;
            // With a 0.9 decay, the total travel is about 9 times the starting speed: 0.4 turns
            // the ring about 3.6 rad over 36 ticks, about 0.7 s.
            _angle += _auAngle;
            updateButton();
            if (Math.abs(_auAngle) > 0.01)
                hRotate.sendEmptyMessageDelayed(0, 20);
        }

    };

    /**
     * Starts a fling only after more than 3 counted moves; otherwise the ring stops where the drag
     * ended. _route records which case happened.
     */
    private void onAnimateStart()
    {
        if (_calCount > 3)
        {
            hRotate.sendEmptyMessageDelayed(0, 20);
            _route = true;
        }
        else
            _route = false;
    }

}
