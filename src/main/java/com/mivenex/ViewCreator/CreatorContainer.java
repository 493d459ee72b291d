package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorContainer extends IViewCreator //Base
{
	
	MyRelativeLayout 	_layout;
	protected ScrollView _scroll;
	protected HorizontalScrollView _hscroll;
	Rect _rect;
	int	_idx;
	TreeNode updswap = new TreeNode();
	
	public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
    {
		_rect = new Rect();
		super.create(vi, layout,node,current,scale);
    	_idx = vi;
    	_layout = layout;
    	_trans=layout.trans();
    	_prect=new Rect(current);
    	_node=node;
    	_parent=layout;
    	createChild(node);
    	return 0;
    }
    
    protected void createChild(TreeNode node)
    {
        Rect rect=new Rect();
        TreeNode items = node.node("items");
        float rate = node.getFloat("rate");
        float linespace = node.getFloat("linespace");
        float lineheight = node.getFloat("lineheight");
        if (node.getFloat("lineheight_px")>10)
        	lineheight = node.getFloat("lineheight_px")/h*ih;
        else
        	lineheight = lineheight<0.1?DensityUtil.dip2px(_parent.getContext(), 45):DensityUtil.dip2px(_parent.getContext(), lineheight);
        
        List<IViewCreator> creator = ViewHelper.getViewList(_idx);
        float total = 0;
        for(String tag :  items.enumerator(-14))
        {
            TreeNode play = items.node(tag);
            IViewCreator v = ViewHelper.newViewCreator(play.get("type"));
            if (null!=v)
            {
            	float scale=play.getFloat("height")*_layout._ih/_layout._vh;
            	v.setId(play.get("id"));
                float itemHeight = play.get("height").equals("match")?(this._rect.bottom-this._rect.top):(scale<0.01?lineheight:scale);
                rect.set(0,(int)total,_layout._iw,(int)(itemHeight+total));
                creator.add(v);
                int ret = v.create(_idx,_layout,play, rect, rate);
                if (ret>=0)
                    total += (ret+linespace+DensityUtil.dip2px(_layout.getContext(),play.getFloat("space")));
            }
        }
    }
    
    public CreatorContainer()
    {
    }
    
    public void changeLang(TreeNode node)
    {
    }
    
    public String getLabel()
    {
    	return "";
    }
    
    public boolean setField(TreeNode node)
    {
    	return true;
    }
    
    public boolean updateField(TreeNode node)
    {
    	if (_layout==null)
    		return true;
    	return true;
    }
    
    public boolean verify()
    {
    	return false;
    }
    
    public void onResize()
    {
    }
    
	public View getView() 
	{
		return _layout;
	}
}
