/*
 * Builds a grid of image buttons, with optional captions and separators, from a TreeNode
 * configuration inside a given rectangle. initView reads layout keys and derives cell size and
 * gaps. It places one ImageView per child of the node's items entry, row by row, and returns the
 * height used. MyOnClickListener may close the controller or hide the widget before running an
 * item's command. MyOnTouchListener swaps a wrapper's background while it is pressed. Translated
 * captions are kept in _labs so changeLang can refresh them.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ButtonListView  extends RelativeLayout {
	TreeNode _node;
	/**
	 * Maps each translated caption view to its untranslated label key; initView fills it and
	 * changeLang reads it.
	 */
	Map<TextView,String> _labs=new HashMap<TextView,String>();
	MyRelativeLayout _parent;
	Map<Integer,TreeNode> _map;
	private Context mContext;
	/**
	 * Passed unchanged to CmdHelper.execute on every click.
	 */
	public String _trans;
	Rect _rect;
	TreeNode _items;
	int _close;

	public ButtonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
 
	/**
	 * The sizing branches of initView that read _parent._sx need the parent set here.
	 */
	public ButtonListView(MyRelativeLayout parent) {
		super(parent.getContext());
		mContext=parent.getContext();
		_parent=parent;
	}
	
 
	/**
	 * Translates every caption in _labs again from its stored key; captions from label.label are
	 * not recorded and keep their text.
	 */
	public void changeLang(TreeNode node){
		Set<TextView> ls=_labs.keySet();
		for(TextView t:ls){
			t.setText(Lang.get(_labs.get(t)));
		}
	}
	
    /**
     * Returns 0 and adds no views when the context or node is missing; otherwise returns one past
     * the bottom edge of the last view placed, in pixels.
     */
    public int initView(TreeNode node,Rect r) {
    	if (mContext == null)
    		return 0;
    	if (node==null)return 0;
    	
		int label = node.getInt("label");
		float labelHeight = node.getFloat("labelheight");
		float labspace = node.getFloat("labspace");
    	String aln=node.get("align");
    	_node=node;
    	_rect=new Rect(r);
		
		float hs = _node.getFloat("separator.horizontal.width");
		float vs = _node.getFloat("separator.vertical.width");
		String hsi = _node.get("separator.horizontal.image");
		String vsi= _node.get("separator.vertical.image"); 
		int crs = _node.getInt("rows");
		int cs = _node.getInt("cell");
		_close = _node.getInt("close");
		_items = _node.node("items");
		
		// Caps the grid at 10 columns.
		if (cs > 10) cs = 10;
		
		float cw = 0;
		float ch = 0;
		float x = 0;
		float y = 0;
		float y2=0;
		float x2=0;
		float h = 0;
		float l = 0;
		float hspace = _node.getFloat("hspace");
		float vspace = _node.getFloat("vspace");
		
		// Picks column width and gap. An iw key is scaled by _parent._sx and the gaps share the
		// rest. hspace of 1 or more is a scaled gap, and above 0.005 it is a fraction of the
		// width; otherwise the gap is 5%. Example: width 600 with 3 columns under the default
		// gives gap 30 and cell (600-120)/3=160.
		if (_node.getInt("iw")>0)
		{
			cw=this._parent._sx*_node.getInt("iw");
			x=(r.width()-cs*cw)/(cs+1);
		}else if (hspace>=1)
		{
			x=this._parent._sx*hspace;
			cw = (r.width() - x * (cs + 1)) / cs;
		}else if (hspace>.005)
		{
			x=hspace*r.width();
			cw = (r.width() - x * (cs + 1)) / cs;
		}else
		{
			x=r.width()*.05f;
			cw = (r.width() - x * (cs + 1)) / cs;
		}
		// from here on hspace is the computed horizontal gap between cells
		hspace=x;
		
		// Cell height is an explicit ih scaled by _parent._sx, else hrate times the cell width,
		// else square.
		if (_node.getInt("ih")>0)
		{
			ch=this._parent._sx*_node.getInt("ih");
		}else if (_node.getFloat("hrate")> 0.01){
			ch = _node.getFloat("hrate") * cw;
		}
		else 
		{
		    ch =cw;
		}
	
		// Negative vspace spreads the leftover height over rows+1 gaps. Values from 0 up to 1
		// multiply the horizontal gap; larger values are scaled by _parent._sx.
		if (vspace<-0.00001)
		{
			y =(r.height()-crs*ch)/(crs+1);
		}else if (vspace<1)
		{
			y=vspace*x;
		}else if (vspace==0)
		{
			y=x;
		}else
		{
			y=vspace*this._parent._sx;
		}

		Set<String> names=_items.enumerator(-1);
		int count = _items.size();
		// Rows are rounded up, so 7 items in 3 columns give 2+1=3 rows; th is then the grid height
		// without captions.
		int ii = count / cs + (count % cs > 0 ? 1 : 0);
		float tw = cw * cs;
		float th = y * (ii+1) + ch * ii;
		// Caption height: 1 or more scales r.height by the node's height key, between 0 and 1 is a
		// fraction of the cell height, otherwise the whole rectangle height.
		if (label>0)
		{
			if (labelHeight >= 1)
				l =r.height()*labelHeight /_node.getInt("height");
			else if (labelHeight > 0)
				l = ch * labelHeight;
			else
				l = r.height();
				
		}
		
		// Top offset: an explicit it value wins. Centering applies only when the caption-less grid
		// fits, and the offset is never less than one vertical gap.
		if (!_node.get("it").isEmpty())
				y2=_node.getInt("it");
		else if (aln.equals("center") && th<=r.height())
		{
		    y2=(r.height() - th)/2f;
			if (y2<y)y2=y;
		}
		else
			y2=y;
		int i=0;
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			TreeNode n=_items.node(name);
				
			ImageView button = new ImageView(getContext());
			button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), n.get("normal")));
			// Column and row come from the item index; each row advances by cell height, gap,
			// caption height and labspace.
			int x1 = i % cs;
			x = hspace + (cw + hspace) * x1;
			int y1 = i / cs;

			// x2 starts half a gap left of the cell, so captions span cell plus gap and sit
			// centered under it.
			x2= x- hspace/2;
			float top = y2 + y1*(ch+y +l+labspace);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			params.leftMargin=(int)x;
			params.topMargin=(int)top;
			params.width = (int)cw;
			params.height = (int)ch;
			float b=top+ch;
			// h is overwritten for each item, so it ends at the bottom of the last item, which
			// lies in the last row; captions push it further down.
			h=top+ch+1;
			
			button.setTag(i);
			if (label>0)
			{
				TextView l1 = new TextView(getContext());
				l1.setTextColor(getContext().getResources().getColor(R.color.white));
				l1.setText(Lang.get(n,"label"));
				// Stores the raw key, not the translated text, so changeLang can translate it
				// again.
				_labs.put(l1, n.get("label"));
				// Font size is 60% of the caption height converted to dip.
				l1.setTextSize((float) (DensityUtil.px2dip(getContext(),l)*.6));
				l1.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				params1.leftMargin=(int)(x2);
				params1.topMargin=(int) (b+DensityUtil.px2dip(getContext(),.5f));
				params1.width = (int) (cw+hspace);
				params1.height = (int)l;
				h=params1.topMargin+params1.height+1;
		    	// Inside a style.label block the colour defaults to black. A background starting
		    	// with @ names a drawable resource; any other value names an asset image.
		    	if (n.has("style.label"))
		    	{
		    		String ss=n.get("style.label.color");
		    		if (!ss.isEmpty())
		    			l1.setTextColor(DensityUtil.getRgb(ss));
		    		else
		    			l1.setTextColor(DensityUtil.getRgb("000000"));
		    		
		    		String s=n.get("style.label.font");
		    		if (!s.isEmpty())
		    		{
		    			Typeface font=FontUtil.getFont(getContext(), s);
		    			if (font!=null)
		    				l1.setTypeface(font);
		    		}
		    		s=n.get("style.label.background");
		    		if (!s.isEmpty())
		    		{
		    			if (s.charAt(0)=='@')
		    			{
		    				int d=ResUtil.getDraw(s);
		    				if (d>0)
		    					l1.setBackgroundResource(d);
		    			}else
		    				l1.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, s));
		    		}
		    	}
				
				l1.setTag(i);
				this.addView(l1, params1);
			}

			if (!n.get("label.label").isEmpty()){
				// A literal, untranslated caption in a view that shrinks its font to fit, at 70%
				// of the caption height; it is not added to _labs.
				TextView l1 = new AutoFitTextView(getContext());
				l1.setTextColor(getContext().getResources().getColor(R.color.white));
				l1.setText(n.get("label.label"));
				l1.setTextSize((float) (DensityUtil.px2dip(getContext(),l)*.7));
				l1.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				params1.leftMargin=(int)(x2);
				params1.topMargin=(int) (b+DensityUtil.px2dip(getContext(),.5f));
				params1.width = (int) (cw+hspace);
				params1.height = (int)l;
				h=params1.topMargin+params1.height+1;
		    	if (n.has("label.style"))
		    	{
		    		String ss=n.get("label.style.color");
		    		if (!ss.isEmpty())
		    			l1.setTextColor(DensityUtil.getRgb(ss));
		    		else
		    			l1.setTextColor(DensityUtil.getRgb("000000"));
		    		
		    		String s=n.get("label.style.font");
		    		if (!s.isEmpty())
		    		{
		    			Typeface font=FontUtil.getFont(getContext(), s);
		    			if (font!=null)
		    				l1.setTypeface(font);
		    		}
		    		s=n.get("label.style.background");
		    		if (!s.isEmpty())
		    		{
		    			if (s.charAt(0)=='@')
		    			{
		    				int d=ResUtil.getDraw(s);
		    				if (d>0)
		    					l1.setBackgroundResource(d);
		    			}else
		    				l1.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, s));
		    		}
		    	}
				
				l1.setTag(i);
				this.addView(l1, params1);
			}
			
			//add separator
			if (hs > 0) {
				// One horizontal separator per row after the first, added with that row's first
				// cell and spanning all columns and their gaps.
				if (x1 == 0 && y1 > 0) {
					RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					params1.leftMargin=(int)(x2);
					params1.topMargin=(int)(y2 + y1*(ch + y + l) - (y - hs) / 2);
					params1.width = (int)(tw+ cs*hspace);
					params1.height = (int)(hs);
					
					ImageView l2 = new ImageView(getContext());
					l2.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, hsi));
					this.addView(l2, params1);
				}
			}
			
			if (vs > 0) {
				// With each row's first cell, adds cs-1 vertical separators at the left edges of
				// columns 1 onward, each as tall as cell, gap and caption together.
				if (x1 == 0) {
					for (int j = 1; j < cs; j++) {
						float jx = j % cs;
						jx = hspace + (cw + hspace) * jx;
						
						float xx = jx - (hspace - hs) / 2 ;						
						float yy = y2 + y1*(ch + y + l) - (y - hs) / 2;
						RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						params1.leftMargin=(int)(xx);
						params1.topMargin=(int)(yy);
						params1.width = (int)(vs);
						params1.height = (int)(ch + y + l);
						ImageView l2 = new ImageView(getContext());
						l2.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, vsi));
						this.addView(l2, params1);
					}
				}
			}
			
			// With a background.normal image, the button is wrapped in a layout that takes the
			// clicks and shows the select image through the touch listener; otherwise the button
			// itself is clickable.
			if (!node.get("background.normal").isEmpty())
			{
				RelativeLayout layout=new RelativeLayout(getContext());
				this.addView(layout,params);	
				RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				params2.leftMargin=(int)0;
				params2.topMargin=(int)0;
				params2.width = (int)params.width;
				params2.height = (int)params.height;
				layout.addView(button,params2);
				
				layout.setOnClickListener(new MyOnClickListener(n));
				layout.setOnTouchListener(new MyOnTouchListener(layout,node.get("background.normal"),node.get("background.select")));
				layout.setBackgroundDrawable(
						AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), node.get("background.normal")));
			}else{
				button.setOnClickListener(new MyOnClickListener(n));	
				this.addView(button, params);
			}
			
			i++;
		}
		return (int)h;
	}

	class MyOnTouchListener implements OnTouchListener {
		RelativeLayout layout;
		String normal,select;
		MyOnTouchListener(RelativeLayout layout,String normal,String select){
			this.layout=layout;
			this.normal=normal;
			this.select=select;
		}
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down, button press, hover enter and move show the select image; any other action,
            // such as up or cancel, restores the normal one.
            if (event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_BUTTON_PRESS|| event.getAction()==MotionEvent.ACTION_HOVER_ENTER||event.getAction()==MotionEvent.ACTION_MOVE) {
            	layout.setBackgroundDrawable(
    					AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), select));
            } else {
            	layout.setBackgroundDrawable(
    					AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), normal));
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
     }	
	
	class MyOnClickListener implements OnClickListener {
		TreeNode node;
		MyOnClickListener(TreeNode node){
			this.node=node;
		}
        @Override
        public void onClick(View v) {
        	if (node!=null)
        	{
        		// close and hide are read from the whole grid's node, not the item's, and both run
        		// before the item's command.
        		if (_node.get("close").equals("1"))
        			ControllerHelper.popControler(true);  
        		if (_node.get("hide").equals("1"))
        			ConfigActivity.topActivity().removeWidget();
            	 CmdHelper.execute(node, -1, null,false,_trans);
        	}

        }
    }

}
