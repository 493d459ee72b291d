/*
 * Places a single EditText, with an optional icon, directly in the parent inside prect, then
 * copies its text to and from a TreeNode of field values under the node's "field" key. create must
 * run before setField and updateField, since it sets _text, _field and _input. Only the "password"
 * input type changes behaviour, by encoding longer values on save and blanking the field on
 * update.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorTextHint extends IViewCreator
{
	@Override
	public void changeLang(final TreeNode node)
	{
		if (!_node.get("hint").isEmpty())
			_text.setHint( Lang.get(_node.get("hint")) );
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int create(final int idx, final MyRelativeLayout parent, final TreeNode node, final Rect prect, float srceenW)
	{
		float	scale = node.getFloat("scale");
		
		_vidx = idx;
		_trans = parent.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;
		
		final Context ctx = parent.getContext();
		float	em = DensityUtil.dip2px(ctx, _node.getInt("style.text.ems"));
		
		
  		// 字段
		_text = new EditText(ctx);
		// doscale is the fraction cut from each side. For example, with scale 0.8 and width 500,
		// doscale is 0.1, so the field starts 50 px in and is 400 px wide. A scale below 0.01
		// means no inset.
		float doscale = (scale <0.01)?0:(1.0f-scale)/2;
		_text.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		
		_field = node.get("field");
		styleFieldLabel(_text);

	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	    // Vertically the field takes 90% of the row, starting 5% down.
	    rlp.leftMargin = (int)(prect.left+prect.width()*doscale);
	    rlp.topMargin = (int)(prect.top+prect.height()*0.05f);
	    rlp.width = (int)(prect.width()-prect.width()*doscale*2);
	    rlp.height = (int)(prect.height()*0.9f);	    

	    String	type = node.get("input");
		if (type.compareToIgnoreCase("password") == 0) {
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			_text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	    _text.setHint(Lang.get(node,"hint"));
	    
		String		icon = _node.get("icon");
		RelativeLayout.LayoutParams rlpico = null;
		
		if( !icon.isEmpty() ) {
		    rlpico = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		    // The icon is a square 0.7 times the row height. It starts 0.15 of the height below
		    // prect.top and sits 0.2 em inside the field's left edge.
		    rlpico.topMargin = (int)(rlp.topMargin + prect.height()*0.1f);
		    rlpico.width = (int)(prect.height()*0.7);
		    rlpico.height = (int)(prect.height()*0.7f);
		    rlpico.leftMargin = (int)(rlp.leftMargin + em * 0.2);
		    
		    _img = new ImageView(parent.getContext());
		    _img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, icon));
		}
		
	    // Left padding of one em keeps typed text clear of the icon drawn over the field's left
	    // side.
	    if (em > 1.0f){
	    	_text.setPadding((int)em,0, 0,0);
	    }	    

		if (!node.get("initload").isEmpty()) {
			String value = UtilsVar.getString("field."+node.get("initload"));
			_text.setText(value);
		}
		
	    // 加入到 parent 中
	    parent.addView( _text, rlp );

	    // The icon is added after the field, so it comes later in the parent's child order.
	    if( _img != null && null != rlpico ) {
	    	parent.addView(_img, rlpico);
	    }
		return prect.height();
	}
	
	@Override
	public boolean	setField(TreeNode fv)
	{
		// The value is written only when there is a field key and a target node. A password under
		// 6 characters is stored raw and a longer one is encoded; initsave always gets the raw
		// text.
		if( _text != null && !_field.isEmpty() && fv != null ) {

    		String	text = _text.getText().toString();
    		if( _input == InputType.TYPE_TEXT_VARIATION_PASSWORD ) { 
	    		if( _text.getText().length() < 6 )
	    				fv.set( _field, text );
	    		else
	    			fv.set( _field, Password.encode(text) );
    		} else {
    			fv.set( _field, text );
    		}
    		if (!_node.get("initsave").isEmpty())
    			UtilsVar.setString("field."+_node.get("initsave"), text);
    		return true;
		}
	    return false;
	}
	
	@Override
	public boolean	updateField(final TreeNode fv)
	{
		if( _text != null ) {
        	
			// Unlike setField, this does not check fv for null. It falls back to the initload
			// value but has no "def" default, and a password field is always blanked.
			String	text = fv.get(_node.get("field"));
        	if (text.isEmpty() && !_node.get("initload").isEmpty())
        		text = UtilsVar.getString("field."+_node.get("initload"));
        	if( _input != InputType.TYPE_TEXT_VARIATION_PASSWORD ) {
        		_text.setText(text);
        	} else {
        		_text.setText("");
        	}
    		return true;
		}
	    return false;
	}
	
	@Override
	public String	getLabel()
	{
		return _node.get("field");
	}
	
	@Override
	public boolean verify()
	{
		return false;
	}
    
	EditText	_text;
	String		_field;
	int			_input;
	ImageView	_img;
}
