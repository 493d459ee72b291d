package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButtonList extends IViewCreator
{
	ButtonListView 	_view;
	TreeNode _node;
	int	_input;
	String _simg;
	
	public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
    {
        Rect plate = new Rect();
        _node = node;
        _view = new ButtonListView(layout);
        if (_view==null)
            return -1;
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        float x = layout.getX(_node.getFloat("left"),w,h);
        float width = layout.getX(w,w,h);
        float y = layout.getY(_node.getFloat("top"),width,w,h)+current.top;
        float height = layout.getY(h,width,w,h);
        if (height>ConfigActivity.tabFormheight()-current.top)
        	height= ConfigActivity.tabFormheight()-current.top;
        RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(-1,-1);
        mp.leftMargin =(int)(x+(current.width()-width)/2);
        mp.topMargin=(int)y;
        mp.width = (int)width;
        mp.height = (int)height;
        
        plate.left=0;
        plate.top=0;
        plate.right=mp.width;
        plate.bottom=mp.height;
        height=_view.initView(_node,plate);
        
        mp.width=current.right;
        if (plate.bottom>ConfigActivity.tabFormheight()-current.top)
        	plate.bottom=ConfigActivity.tabFormheight()-current.top;
        mp.topMargin=(int)y;
        mp.height=(int)height;
        if (mp.topMargin<current.top)
            mp.topMargin=current.top;
        
        if (node.get("hasspace").equals("1"))
        {
        	mp.topMargin = current.top;
        	layout.addView(_view,mp);
        	return mp.height;
        }
        layout.addView(_view,mp);
        
        return 0;
    }
    
    public CreatorButtonList()
    {
    }
    
    public void changeLang(TreeNode node)
    {
        _view.changeLang(node);
    }
    
    public String getLabel()
    {
    	return null;
    }
    
    public boolean setField(TreeNode node)
    {
    	return true;
    }
    
    public boolean verify()
    {
    	return false;
    }
    
    public boolean updateField(TreeNode node)
    {
        TreeNode vn = _node.node("visibile");
        String field = _node.get("field");
        int vs = 0;
        if (!field.isEmpty())
        {
            String field_value = node.get(field);
            String def = field_value.isEmpty()?"default":field_value;
            String visble = vn.get(def);
            if (visble.isEmpty())
                visble=vn.get("default");
            if (visble.equals("1") || visble.equalsIgnoreCase("true"))
            {
            	if (_view.getVisibility()!=View.VISIBLE)
            		_view.setVisibility(View.VISIBLE);
            	vs = 1;
            }
            else
            {
            	if (_view.getVisibility()!=View.GONE)
            		_view.setVisibility(View.GONE);
            }
        }
        if (vs==0)
        	return true;
        
        vn = _node.node("image");
        field=_node.get("field");
        int i=0;
        String value = "";
        String part;
        // concatenate field, field1, field2 ... until one is empty
        do
        {
        	part = node.get(field);
        	value += part;
        	field = _node.get("field"+(++i));
        } while(!part.isEmpty());
        value = value.isEmpty()?"default":value;
        String img = vn.get(value);
        if (img.isEmpty())
            img=vn.get("default");
        if (!img.isEmpty())
        {
        	if (!img.equals(_simg))
        	{
        		_simg=img;
        		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(),img));
        	}
        }
        else
        	_view.setBackgroundResource(0);
        return true;
    }
}
