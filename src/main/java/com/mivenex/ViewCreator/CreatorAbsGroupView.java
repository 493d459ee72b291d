/*
 * Builds a container view from a configuration node, stacks the node's items vertically inside it,
 * and keeps its visibility and style in step with incoming data. create sizes the container with
 * initSize, fills it through createChild, then adds it to the parent directly or wrapped in a
 * vertical or horizontal scroll view. onResize redoes that placement after a size change.
 * updateField reads the bound value to show or hide the container and to pick a style variant, and
 * can keep the data in updswap so that a later click passes it to the action command.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorAbsGroupView extends IViewCreator
{
	/**
	 * Set only by create when scroll is 1; onResize re-wraps the container in it whenever it is
	 * non-null.
	 */
	protected ScrollView 		_scroll;
	protected HorizontalScrollView	_hscroll;
	/**
	 * The container that holds the child views; it is null until create runs, which updateField
	 * checks.
	 */
	MyRelativeLayout			_layout;
	
    /**
     * Inner box of the container in its own coordinates, (0,0)-(iw,ih); createChild uses its right
     * edge as each child's width and its height for items whose height is "match".
     */
    Rect 					_rect;
    int						_idx;
    
    /**
     * Copy of the last data node passed to updateField when saveswap is 1; a click copies it into
     * the shared swap's cmd node before running the action.
     */
    TreeNode updswap = new TreeNode();
    
    /**
     * Recomputes the size, reapplies the layer background (a plain background color is not
     * reapplied here) and places the container again; when it is wrapped, the scroll view takes
     * the outer margins and size and the container sits at (0,0) inside it.
     */
    public void onResize() {
    	MyRelativeLayout layout = _parent;
        initSize();

        if ( _node.has("style.layer"))
        	_layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _layout._iw = (int) iw;
        _layout._ih = (int) ih;
        
        if (_scroll != null) {
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.leftMargin = params.leftMargin;
            params1.topMargin = params.topMargin;
            params1.width = (int) iw;
            params1.height = (int) ih;
            // A ScrollView holds only one direct child and throws if a second is added, so the
            // container is removed before it is re-added with its new parameters.
            _scroll.removeAllViews();
        	_scroll.setLayoutParams(params1);

    		params.topMargin = 0;
    		params.leftMargin = 0;
        	_scroll.addView(_layout, params);
        }
        else
        if (_node.get("horizontal").equals("1")) {
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.leftMargin = params.leftMargin;
            params1.topMargin = params.topMargin;
            params1.width = (int) iw;
            params1.height = (int) ih;
            _hscroll.removeAllViews();
        	_hscroll.setLayoutParams(params1);

    		params.topMargin = 0;
    		params.leftMargin = 0;
        	_hscroll.addView(_layout, params);
        }
        else {
        	_layout.setLayoutParams(params);
        }	
    }
    
    /**
     * Returns the height used when hasspace is 1, so a parent's createChild advances past this
     * group; every other placement returns 0.
     */
    public	int create(int idx, MyRelativeLayout layout, TreeNode node, Rect rect, float rate) {
        _rect = new Rect();
        super.create(idx, layout, node, rect, rate);
        
        _idx = idx;
        _layout = new MyRelativeLayout(layout.getContext());
        _trans = layout.trans();
        
        _prect = new Rect(rect);
        _node = node;
        _parent = layout;
        
        initSize();

    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _layout._iw = (int) iw;
        _layout._ih = (int) ih;
        // Logical size in which child heights are given; logic_width and logic_height override w
        // and h. createChild scales each child height by _ih/_vh: height 50 with _ih 600 and _vh
        // 300 gives 100 px.
        _layout._vw = _node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : w;
        _layout._vh = _node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : h;

        // _rect must be set before createChild, which reads it for child widths and for "match"
        // heights.
        _rect.left = 0;
        _rect.top = 0;
        _rect.right = (int) iw;
        _rect.bottom = (int) ih;
        
        createChild(node);
        onShowLayout();

        // Hidden from the start only when visibile.default is exactly 0; updateField can show it
        // later.
        if ( _node.get("visibile.default").equals("0") )
        	_layout.setVisibility(View.GONE);

        // A background color takes priority over a layer; alpha applies in either case.
        if ( ! _node.get("style.background.color").isEmpty() )
        	_layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
        else
        if ( _node.has("style.layer") )
        	_layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
        if ( _node.has("style.alpha") )
        	_layout.setAlpha(_node.getFloat("style.alpha"));
        
        // The listener is attached only when clickable is 1, and a click does nothing unless the
        // node has an action.
        if ( _node.get("clickable").equals("1") ) {
        	_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if ( _node.has("action")) {
                		// Hands the data saved by updateField to the command through the shared
                		// swap's cmd node.
                		if ( _node.get("saveswap").equals("1"))
                			UtilsApp.gsSwap().node("cmd").copy(updswap);
                		CmdHelper.viewAction(_idx, _node, null, _trans);
                	}
                }
            });	
        }
        
        // With hasspace, the container takes its top from the parent's rect instead of its own
        // computed top, and its height is returned so the following siblings go below it.
        if (_node.get("hasspace").equals("1")) {
    		params.topMargin = rect.top;
        	layout.addView(_layout, params);
        	return params.height;
        }
        else
        if (_node.get("scroll").equals("1")) {
        	// The scroll view takes the computed margins and size; the container goes inside it at
        	// (0,0) with the same size.
        	_scroll = new ScrollView(layout.getContext());
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.leftMargin = params.leftMargin;
            params1.topMargin = params.topMargin;
            params1.width = (int) iw;
            params1.height = (int) ih;
        	_scroll.setLayoutParams(params1);

    		params.topMargin = 0;
    		params.leftMargin = 0;
        	layout.addView(_scroll, params1);
        	_scroll.addView(_layout, params);
        }
        else
        if (_node.get("horizontal").equals("1")) {
        	_hscroll = new HorizontalScrollView(layout.getContext());
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.leftMargin = params.leftMargin;
            params1.topMargin = params.topMargin;
            params1.width = (int) iw;
            params1.height = (int) ih;
        	_hscroll.setLayoutParams(params1);

    		params.topMargin = 0;
    		params.leftMargin = 0;
        	layout.addView(_hscroll, params1);
        	_hscroll.addView(_layout, params);
        }
        else {
        	layout.addView(_layout, params);
        }
    	return 0;
    }
    
    /**
     * Plays the entrance animation named by showmode; any other value, including an empty one,
     * sets no animation.
     */
    private void onShowLayout() {
        switch(_node.get("showmode")) {
        	case "popup":
                _layout.setAnimation(ConfigActivity.getPopUpAnimation());
        		break;
        		
        	case "popdown":
                _layout.setAnimation(ConfigActivity.getPopDownAnimation());
        		break;

        	case "show":
                _layout.setAnimation(ConfigActivity.getShowAnimation());
        		break;

        	case "hide":
                _layout.setAnimation(ConfigActivity.getHideAnimation());
        		break;
        }
    }
    
    /**
     * Lays the children out top to bottom. Each child gets a rect at full container width that
     * runs from ntop down by its height. ntop then grows by the height the child returns, plus
     * linespace, plus the item's space in dp. A negative return leaves ntop where it is.
     */
    protected void createChild(TreeNode node) {
        Rect rect = new Rect();
        float ntop = 0;
        TreeNode snode = node.node("items");
        float rate = node.getFloat("rate");
        
        float linespace = node.getFloat("linespace");
        float lineheight = node.getFloat("lineheight");
        float lineheight_px = node.getFloat("lineheight_px");
       
        float clineheight = 0;
        
        // Default row height: a lineheight_px above 10 is in logical units and is scaled by ih/h,
        // so 60 with h 300 and ih 600 gives 120 px. Otherwise lineheight is used in dp, or 45 dp
        // when it is below 0.1.
        if ( lineheight_px > 10 )
        	lineheight_px = lineheight_px / h * ih;
        else
        if ( lineheight < 0.1 )
        	lineheight_px = DensityUtil.dip2px(_parent.getContext(), 45);
        else
        	lineheight_px = DensityUtil.dip2px(_parent.getContext(), lineheight);
        
        clineheight = lineheight_px;
        
        // Each created child is appended to the shared view list for _idx before its own create
        // runs.
        List<IViewCreator> vlst = ViewHelper.getViewList(_idx);
        
        // Items are visited in the order the enumerator gives; items whose type newViewCreator
        // does not recognise (null) are skipped and take no space.
        for ( String tid : snode.enumerator(-14) ) {
            TreeNode sview = snode.node(tid);
            IViewCreator view = ViewHelper.newViewCreator(sview.get("type"));
            
            if ( view != null ) {
            	float ch = sview.getFloat("height") * _layout._ih / _layout._vh;
            	view.setId(sview.get("id"));
            	
            	// "match" fills the whole inner height; a height that scales to under 0.01 falls
            	// back to the default row height.
            	if ( sview.get("height").equals("match") )
            		ch = _rect.bottom - _rect.top;
            	else
            	if ( ch < 0.01 ) 
            		ch = clineheight;
                rect.set((int) 0, (int) ntop, _rect.right, (int) (ch + ntop));
                vlst.add(view);
            	int h = view.create(_idx, _layout, sview, rect, rate);
            	if ( h >= 0 )
            		ntop += h + linespace + DensityUtil.dip2px(_layout.getContext(), sview.getFloat("space"));
            }
        }
    }
    
	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public void changeLang(TreeNode node) {
		
	}

	@Override
	public boolean updateField(TreeNode node) {
		// Before create there is nothing to update, and the call still reports success.
		if ( _layout == null )
			return true;
		
		if ( _node.get("saveswap").equals("1")) {
			updswap.clear();
			updswap.copy(node);
		}
			
		TreeNode snode = _node.node("visibile");
		String field = _node.get("field"), fv = null;
		// The value comes from the named data field, or from the view's binding when no field is
		// set; with neither, visibility is left unchanged.
		if ( ! field.isEmpty() )
			fv = node.get(field);
		else
		if ( ViewHelper.hasBind(_node))
			fv = ViewHelper.getBind(_node);
		if ( fv != null ) {
			// Example: field state, data state=2 and visibile.2=0 hide the container. An empty
			// value looks up visibile.empty when that key is set, else visibile.default. A value
			// with no key of its own also falls back to visibile.default.
			if ( fv.isEmpty() ) 
				fv = ! snode.get("empty").isEmpty() ? "empty" : "default";
			String svdv = snode.get(fv);
			if ( svdv.isEmpty() )
				svdv = snode.get("default");
			
			if ( svdv.equals("1") || svdv.equalsIgnoreCase("true") ) {
				// The show animation replays only when the container was not already visible.
				if ( _layout.getVisibility() != View.VISIBLE ) {
					onShowLayout();
					_layout.setVisibility(View.VISIBLE);
				}
			}
			else
				if ( _layout.getVisibility() != View.GONE )
					_layout.setVisibility(View.GONE);
		}
		
		// stylefield names a data field whose value picks a style variant; it is applied only when
		// that value is non-empty.
		if ( ! _node.get("stylefield").isEmpty() && ! node.get(_node.get("stylefield")).isEmpty() )
			updateStyle(node.get(_node.get("stylefield")));
		return true;
	}

	/**
	 * The variant key is "style" joined directly to the value, so Warn gives styleWarn; without
	 * such a key the base style is used. As in create, a color takes priority over a layer.
	 */
	public void updateStyle(String sty) {
		TreeNode snode;
		if ( _node.has("style"+sty) )
			snode = _node.node("style"+sty);
		else
			snode = _node.node("style");

        if ( ! snode.get("background.color").isEmpty() )
        	_layout.setBackgroundColor(DensityUtil.getArgb(snode.get("background.color")));
        else
        	if ( snode.has("layer") )
        		_layout.setBackgroundDrawable(DensityUtil.getLayer(snode.node("layer")));
        if ( snode.has("alpha") )
        	_layout.setAlpha(snode.getFloat("alpha"));
	}
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public View getView() {
		return _layout;
	}

}
