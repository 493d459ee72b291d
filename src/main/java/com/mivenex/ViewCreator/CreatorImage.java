package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorImage extends IViewCreator
{
	ImageView 	_image;
	TreeNode _node;
	int		_input;
	public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
    {
        float ss = node.getFloat("scale");
        _node=node;
        _image = new ImageView(layout.getContext());
        if (_image==null)
            return -1;
        float width,height;
        if (ss>0.01)
            width = height = current.width()*ss;
        else
        {
            float sx = node.getFloat("scalex");
            float sy = node.getFloat("scaley");
            width=current.width()*sx;
            height=width*sy;
        }
        RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(-1,-1);

        mp.leftMargin = (int) (current.left+current.width()/2-width/2);
        mp.topMargin = current.top;
        mp.width = (int)width;
        mp.height = (int)height;
        _image.setImageBitmap(AssetsUtil.getImageFromAssetsFile(layout.getContext(), node.get("path")));
        layout.addView(_image,mp);
        return mp.height;
    }
    
    public CreatorImage()
    {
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
    	return true;
    }
}
