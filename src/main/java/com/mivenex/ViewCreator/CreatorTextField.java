/*
 * Builds a form row with a label and a single-line EditText from a TreeNode, and copies its value
 * to and from a TreeNode of field values. create must run first because it sets _node, _text and
 * _input, which every other method reads. Only an "input" of "password" sets _input, which changes
 * how setField stores the value and makes updateField blank the field. Values can also be loaded
 * from or saved to UtilsVar under "field." plus the "initload" or "initsave" key.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorTextField extends IViewCreator
{
			
	@Override
	public void changeLang(final TreeNode node)
	{
		_label.setText( Lang.get(_node, "label") );
		_label.setHint( Lang.get(_node, "hint") );
		if (!_node.get("hint").isEmpty())
			_text.setHint( Lang.get(_node.get("hint")) );
	}
	
	@Override
	public int create(final int idx, final MyRelativeLayout parent, final TreeNode node, final Rect prect, float scrren)
	{
		final Context		ctx = parent.getContext();
		RelativeLayout.LayoutParams	rlp;
		
		_vidx = idx;
		_trans = parent.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;
		_layout = new RelativeLayout(ctx);
		
		_label = new TextView(ctx);
		_text = new EditText(ctx);

		_label.setText( Lang.get(node, "label") );
		_text.setHint(Lang.get(node,"hint"));
		
		// The match ignores case, and any value not listed below gets plain text input.
		String type = node.get("input");
		if (type.compareToIgnoreCase("password") == 0)
		{
			// _input stays 0 for every other type. A "mode" of "number" gives a numeric password
			// keyboard instead of a text one.
			_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			String	mode = node.get("mode");
			if (mode.equals("number")) {
				_text.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				_text.setInputType(
						InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		} else if (type.compareToIgnoreCase("phone")==0){
			_text.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (type.compareToIgnoreCase("number") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (type.compareToIgnoreCase("datetime") == 0) {
			_text.setInputType(InputType.TYPE_CLASS_DATETIME);
		} else if (type.compareToIgnoreCase("url") == 0) {
			_text.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		} else if (type.compareToIgnoreCase("hex") == 0) {
			// strip every character that is not a hex digit
			_text.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The text is walked from the end. Each flag is true when the character lies
					// outside 0-9, A-F or a-f, so all three together mean a non-hex character.
					// Each hit rebuilds filt from str with that character cut out. For example,
					// typing "g" after "ab" gives "abg", i=2 is the last index, and filt becomes
					// "ab".
					final String str = s.toString();
					if(str.length() > 0) {
						String filt = str;
						int length = str.length();
						for (int i = length - 1; i >= 0; --i) {
							final char cr = str.charAt(i);
							final boolean isNumber = cr < '0' || cr > '9';
							final boolean isHexCodeBig = cr < 'A' || cr > 'F';
							final boolean isHexCodeSmall = cr < 'a' || cr > 'f';
							if (isNumber && isHexCodeBig && isHexCodeSmall) {
								int k = i + 1;
								if (k == length)
									filt = str.substring(0,i);
								else
									filt = str.substring(0,i) + str.substring(k);
							}
						}
						// The text is rewritten only when filt differs. setText calls this
						// listener again with filt, so filtering repeats until a pass changes
						// nothing, and the cursor is then put at the end.
						if (!s.toString().equals(filt)) {
							_text.setText(filt);
							if (filt.length() > 0) {
								String temp = _text.getText().toString();
								int seletionEndPos = temp.length();
								_text.setSelection(seletionEndPos);
							}
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		styleLabel( _label );
		styleFieldLabel( _text );
        styleListBackground(_layout, prect);
        styleSeparator(_layout, prect);
        
        addListIcon( _layout, prect );
        addListArrow( _layout, prect );
        
		setListLabelLayoutParams(_layout, _label, prect);
		setListTextLayoutParams(_layout, _text, prect, scrren);
		
		// A bound value goes through updateField, so it gets the initload and "def" fallbacks, and
		// a password field is left blank.
		if( ViewHelper.hasBind(node) ) {
			TreeNode	fv = new TreeNode();
			fv.set( _node.get("field"), ViewHelper.getBind(node) );
			updateField( fv );
		}
		
		// This runs after the binding, so a non-empty initload replaces what updateField set.
		if (!node.get("initload").isEmpty()) {
			String value = UtilsVar.getString("field."+node.get("initload"));
			_text.setText(value);
		}
		
		// The FILL_PARENT values are replaced at once: the row sits at prect's corner with prect's
		// size, and that height is returned.
		rlp = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		rlp.leftMargin = prect.left;
		rlp.topMargin = prect.top;
		rlp.width = prect.width();
		rlp.height = prect.height();
	    // 加入到 parent 中
	    parent.addView(_layout, rlp);
		return prect.height();
	}
    
    @Override
    public boolean setField(TreeNode fv)
    {
    	// This returns false only before create. A password is stored raw when "output" is "none"
    	// or the text is shorter than 6 characters; otherwise it is passed through
    	// Password.encode. For example, "12345" is stored as typed and "123456" is encoded.
    	if( _text != null ) {
    		String		text = _text.getText().toString();
    		if( _input == InputType.TYPE_TEXT_VARIATION_PASSWORD ) {
    			if (_node.get("output").equals("none")) {
    				fv.set(_node.get("field"), text.toString());
    			} else {
		    		if( text.length() < 6 )
		    				fv.set( _node.get("field"), text.toString() );
		    		else
		    			fv.set( _node.get("field"), Password.encode(text.toString()) );
    			}
    		} else {
    			fv.set( _node.get("field"), ""+text );
    		}
    		
    		// initsave always keeps the raw typed text.
    		if (!_node.get("initsave").isEmpty())
    			UtilsVar.setString("field."+_node.get("initsave"), text);
    		return true;
    	}
    	return false;
    }
    
    @Override
    public void saveField()
    {
    	if( ViewHelper.hasBind(_node) )
    		ViewHelper.setBind(_node, _text.getText().toString());
    }
    
    @Override
    public boolean updateField(TreeNode fv)
    {
    	// The text comes from fv under the node's "field" key, then from the UtilsVar value named
    	// by "initload", then from "def". A password field is emptied whatever fv holds.
    	if( _text == null || fv == null )
    		return false;
    	String	text = fv.get(_node.get("field"));
    	if (text.isEmpty() && !_node.get("initload").isEmpty())
    		text = UtilsVar.getString("field."+_node.get("initload"));
    	if( _input != InputType.TYPE_TEXT_VARIATION_PASSWORD ) {
			if (text.isEmpty() && !_node.get("def").isEmpty() )
				text = _node.get("def");
			_text.setText(text);
    	} else {
    		_text.setText("");
    	}
    	return true;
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
    
	/**
	 * The whole row lives in _layout, which is the only view added to parent.
	 */
	RelativeLayout	_layout;
    TextView	_label;
    EditText	_text;
    int			_input;
}
