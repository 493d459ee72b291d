/*
 * Shows a scanning effect: an optional background image and an optional line image that keeps
 * sliding down over it. The scanfin flag on the current device node from UtilsField.curdev() is
 * the shared state. create sets the flag to "0". Each updateField checks it, and once it reads
 * "1", stops the line animation and hides the line. This class never sets the flag to "1" and
 * never shows the line again.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsObdScan extends IViewCreator {

    String _hidden_field;
    ImageView _imgbg;
    ImageView _imgline;

    /**
     * Set only when a line image exists; the animation repeats until updateField clears it.
     */
    TranslateAnimation mAnimation;

    @Override
    public int create(int vidx, MyRelativeLayout aview, TreeNode node,
                      Rect rect, float _scale) {
        super.create(vidx, aview, node, rect, _scale);
        TreeNode obd_status = UtilsField.curdev();
        // Without a current device node, the flag is not reset here.
        if (obd_status != null)
            obd_status.set("scanfin","0");
        _vidx = vidx;
        _trans = aview.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = aview;
        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;

        String simg = node.get("visibile.default");

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // Runs before the images are created, so _imgline is still null and this updateField
        // cannot hide the line.
        if (ViewHelper.hasBind(node)) {
            TreeNode knv = new TreeNode();
            knv.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(knv);
        }

        String simg2 = _node.get("image.line");
        String simg1 = _node.get("image.default");
        if (!simg1.isEmpty()) {
            _imgbg = new ImageView(aview.getContext());
            // Drawables load from assets with ConfigActivity._mainActivity as context, not the
            // parent view's context.
            _imgbg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, simg1));

            aview.addView(_imgbg, params);
        }

        simg2 = _node.get("image.line");
        if (!simg2.isEmpty()) {
            // The line shares the background's left, top and width but takes its height from
            // lineheight.
            RelativeLayout.LayoutParams _params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            _params2.topMargin = params.topMargin;
            _params2.width = params.width;
            _params2.height = _node.getInt("lineheight");
            _params2.leftMargin = params.leftMargin;
            _imgline = new ImageView(aview.getContext());

            _imgline.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, simg2));
            aview.addView(_imgline, _params2);
            // scan line sweeps down 90% of the parent height, repeating
            mAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.9f);
            // Each sweep lasts 1500 ms. A repeat count of -1 is Animation.INFINITE, and RESTART
            // jumps back to the top each time, moving at constant speed.
            mAnimation.setDuration(1500);
            mAnimation.setRepeatCount(-1);
            mAnimation.setRepeatMode(Animation.RESTART);
            mAnimation.setInterpolator(new LinearInterpolator());
            _imgline.setAnimation(mAnimation);
        }

        // Any hasspace entry makes create return ih.
        if (_node.has("hasspace")) {
            return params.height;
        }
        return 0;

    }

    @Override
    public void onResize() {
        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        // Only views that create made are resized; the line keeps its own lineheight.
        if (_imgbg != null)
            _imgbg.setLayoutParams(params);
        if (_imgline != null) {
            RelativeLayout.LayoutParams _params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            _params2.topMargin = params.topMargin;
            _params2.width = params.width;
            _params2.height = _node.getInt("lineheight");
            _params2.leftMargin = params.leftMargin;
            _imgline.setLayoutParams(_params2);
        }
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean updateField(TreeNode _knv) {
        // The incoming data node is not read; only the device flag decides.
        TreeNode obd_status = UtilsField.curdev();
        if (obd_status!=null && obd_status.get("scanfin").equals("1") && _imgline != null) {
            // Clearing the animation before hiding stops the repeating sweep.
            _imgline.clearAnimation();
            _imgline.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Holder with a single TextView slot.
     */
    public final class ListHolder {

        public TextView info;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode knv) {
        return true;
    }


}
