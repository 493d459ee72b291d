/*
 * Shows an asset image that can cycle through a numbered list of alternate images, either on a
 * timer while flashing is on or by horizontal drags that leave a decaying spin after release.
 * create reads the node's settings, collects the list and places the view. Drag moves and hRotate
 * ticks both step the shared _ppos index through onScrollMove, while the timer thread steps _ppos
 * itself. Every path ends in updateImage, which posts drawing to the UI thread and draws only
 * while the loop count, the flashing flag or the spin speed _rotate allows. stopTimer restores the
 * base image, or hides the view when there is none.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImgTimeout extends IViewCreator{
    ImageView _image;
    int _loop, _pos, _delay;
    TreeNode _imgs;
    ArrayList<String> _imglst;
    Timer timer;
    private String _simg = "";
    String _hidden_field;
    boolean _run = false;

    /**
     * Steps its own _pos index with wraparound, separately from _ppos; with an empty list _pos
     * resets to 0 and nothing is drawn.
     */
    Handler h = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            _pos ++;
            if(_pos >= _imglst.size())
                _pos = 0;

            if(_imglst.size() > 0)
                _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos)));
        }
    };

    @Override
    public int create(int vidx, MyRelativeLayout _parent, TreeNode _node, Rect _prect, float _trans) {
        super.create(vidx, _parent, _node, _prect, _trans);

        _image = new ImageView(_parent.getContext());
        _vidx = vidx;
        this._trans = _parent.trans();
        this._prect = new Rect(_prect);
        this._node = _node;
        this._parent = _parent;

        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int) iw;
        params.height = (int)ih;

        _delay = _node.getInt("delay");
        // Keeps the timer period at least 10 ms, so a delay of 0 or 5 becomes 10 and startTimer's
        // positive-delay check passes after create.
        if(_delay < 10) _delay = 10;
        _simg = _node.get("image");

        // collect image1, image2, ... until the first missing entry
        _imglst = new ArrayList<>();
        // Numbering starts at 1 and stops at the first empty entry, so with image1, image2 and
        // image4 set the list holds only the first two.
        int ix = 0;
        while(true) {
            ix++;
            String s = "image" + ix;
            String s1 = _node.get(s);
            if (s1.isEmpty())
                break;
            _imglst.add(s1);
        }

        // Without a base image the view starts hidden; updateImage makes it visible again once it
        // has a list image to draw.
        if(!_simg.isEmpty())
            _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_image.getContext(), _simg));
        else
            _image.setVisibility(View.GONE);


        // Drag stepping is wired only when scroll is exactly "1".
        if(_node.get("scroll").equals("1"))
            initScroll();

        _parent.addView(_image, params);

        return 0;
    }

    float mPosX, mPosY;
    float mCurrentPosX, mCurrentPosY;
    boolean  ost;
    float _rotate = 0, _calCount = 0;
    long _lastrot = 0;
    private void initScroll() {
        _image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long now = System.currentTimeMillis();
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Resetting the throttle time lets the first qualifying move of a new
                        // touch step at once.
                        _lastrot = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurrentPosX = event.getX();
                        mCurrentPosY = event.getY();
                        // Only nearly horizontal moves count, with vertical drift under 10 px from
                        // the down point; dif is twice the horizontal distance, positive when
                        // dragging right.
                        if(mCurrentPosX - mPosX > 0 && Math.abs(mCurrentPosY-mPosY)< 10) {
                            float dif = (mCurrentPosX - mPosX) * 2;
                            // A step needs dif to have changed by more than 1 and at least 300 ms
                            // since the last step; onScrollMove reads _rotate before it is set to
                            // the new dif, so the direction comes from the previous move event.
                            if (Math.abs(_rotate - dif) > 1) {
                                if (now - _lastrot > 300) {
                                    _lastrot = now;
                                    onScrollMove();
                                }
                            }
                            _rotate = dif;
                        } else
                        if(mCurrentPosX - mPosX <0 && Math.abs(mCurrentPosY-mPosY)<10) {
                            float dif = (mCurrentPosX - mPosX) * 2;
                            if (Math.abs(_rotate - dif) > 1) {
                                if (now - _lastrot > 300) {
                                    _lastrot = now;
                                    onScrollMove();
                                }
                            }
                            _rotate = dif;
                        } else
                        if(mCurrentPosY-mPosY >0 && Math.abs(mCurrentPosX-mPosX)<10){

                        } else
                        if(mCurrentPosY-mPosY<0){
                            if(Math.abs(mCurrentPosX-mPosX)<10){
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        onAnimateStart();
                        break;
                }
                // Consuming every event keeps the move and up events coming to this listener.
                return true;
            }
        });
    }

    // slows the rotation down and keeps stepping through the images while it is fast enough
    Handler hRotate = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Each tick shrinks the speed by 10% and steps once; starting at 200 the ticks come
            // after 300, 320 and 338 ms and so on until the speed is 80 or less.
            _rotate *= 0.9f;
            onScrollMove();
            if (_rotate > 80)
                hRotate.sendEmptyMessageDelayed(0, (int)(500-Math.abs(_rotate)));
        }
    };
    private void onAnimateStart() {
        // Capping at 500 keeps the delay of 500 minus the speed from going negative; only a speed
        // above 30 starts the spin, and a leftward drag leaves _rotate negative, so it never
        // spins.
        if(_rotate > 500)
            _rotate = 500;
        if(_rotate > 30)
            hRotate.sendEmptyMessageDelayed(0, (int)(500-Math.abs(_rotate)));
    }
    int _ppos = 0;
    private void onScrollMove() {
        // A positive speed steps forward, zero or negative steps back, wrapping at both ends; with
        // three images, 2 goes to 0 going forward and 0 goes to 2 going back.
        _ppos += _rotate > 0 ? 1:-1;

        if(_ppos >= _imglst.size())
            _ppos = 0;
        if(_ppos < 0)
            _ppos = _imglst.size() - 1;
        updateImage();
    }

    @Override
    public void viewDidAppear() {

    }

    @Override
    public void viewDidDisappear() {

    }

    @Override
    public boolean updateField(TreeNode fields) {
        TreeNode visibleNode = _node.node("visibile");
        String f = _node.get("field");

        // While the timer runs, or when there is no base image, visibility is left as it is and
        // the call reports success.
        if(timer != null || _simg.isEmpty())
            return true;

        if(fields == null)
            return false;

        if(!f.isEmpty()) {
            String tmp = visibleNode.get("field");
            String _field_f = "";
            // For sys_sync the values of field, field1, field2 and so on are joined in order,
            // stopping when the next named field's value is empty.
            if(tmp.equals("sys_sync")){
                f = _node.get("field");
                int ix = 0;
                while(true){
                    _field_f = _field_f + fields.get(f);
                    f = _node.get("field"+(++ix));
                    if(fields.get(f).isEmpty())
                        break;
                }

            } else
                _field_f = fields.get(f);

            // With bool comparison any positive integer becomes "1", and zero, negative or
            // non-numeric text becomes "0".
            if(visibleNode.get("compare").equals("bool")){
                try {
                    int ik = Integer.parseInt(_field_f);
                    _field_f = ik > 0 ? "1" : "0";
                }catch (Exception er){
                    _field_f = "0";
                }
            }
            // An empty value turns into the word "default" or "empty", which is neither "1" nor
            // "true", so the image is hidden.
            String fdf = _field_f.isEmpty() ? (visibleNode.get("empty").isEmpty() ? "default" : "empty") : _field_f;
            if (fdf.equals("1") || fdf.equalsIgnoreCase("true")) {
                if (_image.getVisibility() != View.VISIBLE) {
                    _image.setVisibility(View.VISIBLE);
                    // Showing again restores the base image rather than whichever list image was
                    // last drawn.
                    _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_image.getContext(), _simg));
                }
            } else{
                if (_image.getVisibility() != View.GONE)
                    _image.setVisibility(View.GONE);
            }
        }

        return true;
    }

    @Override
    public boolean setField(TreeNode fields) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void flashing(int enable_disable, int flash_full_opaque) {
        stopTimer();
        // _ppos starts at -1 so the first tick shows index 0, and _loop gets the list size.
        if(enable_disable > 0){

            _ppos = -1;
            _loop = _imglst.size();
            _run = true;

            startTimer();
        }else{
            _run = false;
            stopTimer();
        }
    }

    public synchronized void startTimer(){
        // Synchronized with stopTimer so the timer is created and cleared by one thread at a time;
        // the first tick comes after one period, then one every _delay ms on the Timer's own
        // thread.
        if(timer == null && _delay > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _loop--;
                    _ppos ++;

                    if(_ppos >= _imglst.size())
                        _ppos = 0;

                    updateImage();
                }
            }, _delay, _delay);
        }
    }

    public synchronized void stopTimer(){
        if(timer!= null){
            timer.cancel();
            timer = null;
        }

        // The restore is posted to the top activity's UI thread so it runs there whichever thread
        // calls stopTimer.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_image.getVisibility() == View.VISIBLE) {
                    if(!_simg.isEmpty())
                        _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_image.getContext(), _simg));
                    else
                        _image.setVisibility(View.GONE);
                }
            }
        });
    }

    public void updateImage(){
        // The Timer task calls this from its background thread, so the view work is posted to the
        // UI thread.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Draws only when the list has images and the loop count is positive, flashing is
                // on or the spin speed is above 1; a hidden view is made visible first.
                if(!_imglst.isEmpty() && (_loop > 0 || _run || Math.abs(_rotate) > 1)) {
                    if (_image.getVisibility() == View.GONE)
                        _image.setVisibility(View.VISIBLE);

                    _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos)));
                }
            }
        });
    }

    @Override
    public void onResize() {
        // Recomputes the bounds and reapplies them as margins and a fixed size, as create does.
        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int) iw;
        params.height = (int)ih;
        _image.setLayoutParams(params);
    }
}
