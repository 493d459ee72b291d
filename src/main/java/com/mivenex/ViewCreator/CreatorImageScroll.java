package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class CreatorImageScroll extends IViewCreator
{
	ViewPager 	_pager;
	int 		_vid;
	ArrayList<View> pageview;
	TreeNode _node;
    public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
    {
    	_node=node;
        _pager = new ViewPager(layout.getContext());
        _vid = vi;
        float count = _node.getInt("count");
        float width=current.width()*_node.getFloat("swidth");
        float height=_node.getFloat("scale")*width;
        float x = (current.width()-width)/2;
        float y = 0;
        RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(-1,-1);
        mp.leftMargin=(int)x;
        mp.topMargin=(int)y;
        mp.width=(int)width;
        mp.height=(int)height;
        pageview = new ArrayList<View>();
        for(int i=0;i<count;i++)
        {
        	ImageView img = new ImageView(layout.getContext());
        	RelativeLayout.LayoutParams tmp = new RelativeLayout.LayoutParams(-1,-1);
        	tmp.leftMargin=(int)x;
        	tmp.topMargin=(int)y;
        	tmp.width=(int)width;
        	tmp.height=(int)height;
        	img.setLayoutParams(tmp);
            String key = "image"+(i+1);
            img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), _node.get(key)));
            pageview.add(img);
        }
        PagerAdapter pagerAdapter = new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return pageview.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view==object;
            }

            @Override
            public void destroyItem(View container, int position, Object object)
            {
                ((ViewPager) container).removeView(pageview.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position)
            {
                ((ViewPager) container).addView(pageview.get(position));
                return pageview.get(position);
            }
        };
        _pager.setAdapter(pagerAdapter);
        layout.addView(_pager,mp);
        return (int)height;
    }
    
    public CreatorImageScroll()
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
