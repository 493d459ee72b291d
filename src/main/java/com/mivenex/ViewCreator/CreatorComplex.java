package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorComplex extends IViewCreator
{
	TreeNode _node;
	int		_idx;
    public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
    {
        _node = node;
        _idx = vi;
        return ViewHelper.createHorizontal(vi,node,layout,current);
    }
    
    public CreatorComplex()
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
