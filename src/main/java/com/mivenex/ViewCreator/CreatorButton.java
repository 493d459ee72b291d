package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButton extends IViewCreator 
{	
	Button 	_button;
	int _idx;
	int	_input;
	
    public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
    {
        node.getFloat("scale");
        
        _node=node;
        _idx = vi;
        _button = new Button(layout.getContext());
        _gv = _button;
        _prect = new Rect(current);
        _parent = layout;
        
        _button.setText(Lang.get(node, "text"));
        _button.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(-1,-1);
        mp.topMargin = current.top;
    	mp.leftMargin += current.left;
        resetRect(node,layout,current,mp);
        styleButton(_button);
        layout.addView(_button,mp);
        _button.setOnClickListener(btnClick);
        if (_node.has("return"))
            return _node.getInt("return");
        return mp.height;
    }
    
    private void resetRect(TreeNode node,MyRelativeLayout layout,Rect current,RelativeLayout.LayoutParams mp)
    {
        RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams)layout.getLayoutParams();
        int layout_height= layout._ih;
        int layout_width= layout._iw;

        float leftOffset = node.getFloat("offset");
        TreeNode align = node.node("align");
        String model = align.get("mode");
        if (leftOffset>0.97)		// ignore
        {}
        else if (leftOffset<0.001)
            leftOffset = current.width()*0.15f;
        else
            leftOffset*=current.width();

        if (model.isEmpty())    // 居中显示
        {
        	mp.leftMargin = (int)(current.left + leftOffset); 
 	       	mp.topMargin = current.top;
 	       	mp.width = (int)(current.width()-leftOffset*2);
 	       	mp.height = (int)(current.height()*0.9f);
        }
        else if (model.equals("left"))
        {
        	float h = align.getFloat("height");
 	       	float y = current.top;
 	       	if (h<0.1)
 	       		h = current.bottom;
 	       	
 	       	float similarity = align.getFloat("scale");
            float bottomMargin = align.getFloat("marginTop");
           
            mp.leftMargin = (int)align.getFloat("marginLeft");
 	       	mp.rightMargin = align.getInt("marginRight");
 	       	mp.topMargin = (int)(y);
 	       	mp.width = (int)(current.width()*similarity);
 	       	mp.height = current.height();
        }
        else if (model.equals("right"))
        {
        	float h = align.getFloat("height");
 	       	float y = current.top;
 	       	if (h<0.1)
 	       		h = current.bottom;
 	       	
 	       	float similarity = align.getFloat("scale");
            float bottomMargin = align.getFloat("marginTop");
           
            mp.leftMargin = (int)(layout_width-align.getFloat("marginRight")-current.width()*similarity);
 	       	mp.rightMargin = align.getInt("marginRight");
 	       	mp.topMargin = (int)(y);
 	       	mp.width = (int)(current.width()*similarity);
 	       	mp.height = current.height();
        }
        else if (model.equals("leftBottom"))
        {
        	float h = align.getFloat("height");
 	       	float y = current.top;
 	       	if (h<0.1)
 	       		h = current.bottom;
 	       	
 	       	float similarity = align.getFloat("scale");
            float bottomMargin = align.getFloat("marginBottom");
            y=layout_height-bottomMargin - current.height();
           
            mp.leftMargin = (int)align.getFloat("marginLeft");
 	       	mp.rightMargin = align.getInt("marginRight");
 	       	mp.topMargin = (int)(y);
 	       	mp.width = (int)(current.width()*similarity);
 	       	mp.height = current.height();
        }  
        else if (model.equals("rightBotton")||model.equals("rightBottom"))
        {
        	float h = DensityUtil.dip2px(layout.getContext(), align.getFloat("height"));
        	float y = current.top;
 	       	if (h<0.1)
 	       		h = current.bottom;
 	       	
 	       	float similarity = align.getFloat("scale");
            float bottomMargin = align.getFloat("marginBottom");
            y=layout_height-bottomMargin - h;
           
            mp.leftMargin = (int)(layout_width-align.getFloat("marginRight")-current.width()*similarity);
 	       	mp.rightMargin = align.getInt("marginRight");
 	       	mp.topMargin = (int)(y);
 	       	mp.width = (int)(current.width()*similarity);
 	       	mp.height = (int)h;
 	       	_button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        }  
        else if (model.equals("centerBotton"))
        {
        	float h = align.getFloat("height");
	       	if (h<0.1)
	       		h = current.height();
	       	else
	       		h = DensityUtil.dip2px(layout.getContext(), h);
        	float similarity = align.getFloat("scale");
            float bottomMargin = align.getFloat("marginBottom");
            float y=layout_height-bottomMargin - h;
           
            float x = layout_width-(current.width()*similarity);
            x /= 2;
            mp.leftMargin = (int)(x);
 	       	mp.topMargin =(int)y;
 	       	mp.width = (int)(current.width()*similarity);
 	       	mp.height =(int)h;
        }
    }
    
    public CreatorButton()
    {
    }
    
    public void changeLang(TreeNode node)
    {
        _button.setText(Lang.get(_node, "text"));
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
    
    private View.OnClickListener btnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
        	CmdHelper.viewAction(_idx, _node,null,_trans);
        }
    };


}
