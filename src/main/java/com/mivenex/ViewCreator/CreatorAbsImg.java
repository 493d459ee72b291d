/*
 * Builds an ImageView whose picture comes from one source chosen by the config node. In priority
 * order the sources are: a generated QR code, the distribution's about image, a device-icon mode,
 * a fixed asset, a remote URL, or a layer drawable. create also wires optional click and
 * long-click handlers that dispatch the node's action through CmdHelper. updateField later
 * recomputes visibility and the image from a data node, reloading only when the asset path
 * changes. flashing and its runnable blink the view on the main thread. LoadImage fetches a URL
 * image on its own thread and hands the bitmap back to the UI thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.scancode.QRCode;

import java.net.URL;

public class CreatorAbsImg extends IViewCreator {
	/**
	 * Alternate image shown while flashing. When it is empty, flashing hides and shows the view
	 * instead.
	 */
	String			_sbg;					// 	闪烁图
	/**
	 * Path of the image currently applied. updateField compares against it to skip reloading, and
	 * flashing swaps back to it.
	 */
	String			_simg;					// 	当前图片
	int				_idx;					// 	控件索引
	ImageView		_view;
	TreeNode		_act;
	/**
	 * Remaining flash ticks, counted down by the runnable.
	 */
	int				_loop;
	int				_input;
	int				_delay;
	/**
	 * True when flashing started from a visible view. The last tick uses it to pick the final
	 * visibility.
	 */
	boolean			ost;
	
	/**
	 * Bound to the main looper, so the flashing runnable always touches the view on the UI thread.
	 */
	Handler			hCall = new Handler(Looper.getMainLooper());
	
	@Override
	public	void    onResize() {
		initSize();
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height = (int)ih;
		_view.setLayoutParams(params);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int create(final int index, MyRelativeLayout p, TreeNode node, Rect	prect, float trans) {
		super.create(index, p, node, prect, trans);
		_view = new ImageView(p.getContext());
		_prect = new Rect(prect);
		_node = node;
		_parent = p;
        initSize();
		_idx = index;
		_act = _node.node("actions");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height = (int)ih;

		// _simg briefly holds the default visibility flag here. Any value other than "1" hides the
		// view.
		_simg = node.get("visibile.default");
		if (!_simg.equals("1"))
			_view.setVisibility(View.GONE);
			
		_sbg = node.get("image.flush");
		_simg = node.get("image.default");
		if (_node.get("imie").equals("1")) {
			// The QR code is sized to the inner width and height. Its foreground and background
			// colours come from the node's black and white keys.
			String text = "module:awatch:" + UtilsField.imie();
			Bitmap bitmap = QRCode.createQRCodeBitmap(text, (int)iw, (int)ih, "UTF-8", "L", "",					// 字符集，纠错级别，logo 
					  DensityUtil.getRgb(_node.get("black")), DensityUtil.getRgb(_node.get("white")));	// 字符色、背景色
				
			_view.setBackground(new BitmapDrawable(bitmap));
		} else if (_node.get("about").equals("1")) {
			_simg = Distribute.distribute() + "/about.png";
			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(p.getContext(), _simg));
			
		} else if (!_node.get("style.dimage.mode").isEmpty()) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				// Example for the swap icon value: empty or "0" becomes "9999", which selects the
				// distribution logo. "0000" selects the transparent image. Any other value such as
				// "12" with prefix "dev/" gives "dev/12.png".
				_simg = UtilsApp.gsSwap().get("dicon");
				if (_simg.isEmpty() || _simg.equals("0"))
					_simg = "9999";

				if (_simg.equals("0000"))
					_simg = "images/transparent.png";
				else if (_simg.equals("9999"))
					_simg = Distribute.distribute() + "/logo.png";
				else
					_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				
			} else if (_node.get("style.dimage.mode").equals("module")) {
				// Module and field modes start from the "def" image. updateField later picks the
				// real one from data.
				_simg =  "def";
				_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				
			} else if (_node.get("style.dimage.mode").equals("field")) {
				_simg =  "def";
				_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				
			} else {
				// If there is no current device, _simg still holds image.default, and that value
				// goes through the same icon mapping.
				TreeNode curdev = UtilsField.curdev();
				if (curdev != null)
					_simg = curdev.get("dicon");	
				if (_simg.isEmpty() || _simg.equals("0"))
					_simg = "9999";
				
				if (_simg.equals("0000")) 
					_simg = "images/transparent.png";
				else if (_simg.equals("9999"))
					_simg = Distribute.distribute() + "/logo.png";
				else
					_simg = _node.get("style.dimage.prefix") + _simg + ".png";
			}
			
			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(p.getContext(), _simg));
			
			
		} else if (!_simg.isEmpty()) {
			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(p.getContext(), _simg));
		
		}else if(node.has("image.url")){
			String url = node.get("image.url");
			if(!url.isEmpty()){
				// "instlogo" maps to the installation's logo under the image URL base. A leading
				// slash is resolved against that base. Anything else is used as given.
				if (url.equals("instlogo"))
					url = Distribute.getImageUrl() + "/logo/" + UtilsField.iid() + ".png";
				else if (url.charAt(0) == '/')
					url = Distribute.getImageUrl() + url;
				
				// The download runs off the UI thread. The result is set as the foreground bitmap,
				// not the background.
				new LoadImage(url).start();
			}
		} else if (_node.has("style.layer")) 
		    _view.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
			
		// 设置透明度
		if (_node.has("style.alpha"))
			_view.setAlpha(_node.getFloat("style.alpha"));
		// An alpha of 0.1 or more overrides style.alpha. Lower or missing values leave it alone.
		if (_node.getFloat("alpha") >= 0.1)
			_view.setAlpha(_node.getFloat("alpha"));
		
		// A long click is enabled when longclick is "1" or tkeep is above 2.
		if (_node.get("longclick").equals("1") || _node.getInt("tkeep") > 2) {
			_view.setLongClickable(true);
			_view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View p) {
					CmdHelper.viewAction(_idx, _node, null, _trans);
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		
		if (_node.get("click").equals("1") || _node.get("clickable").equals("1")) {
			_view.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					CmdHelper.viewAction(_idx, _node, null, _trans);
				}
			});
		}
		p.addView(_view, params);
		if (node.get("hasspace").equals("1"))		// 占位 
			return (int)ih;
		return 0;
	}
		
	@Override
	public boolean updateField(TreeNode data) {
		TreeNode 	visibile = _node.node("visibile");
		String  	f = _node.get("field");
		if (data == null)
			return false;
		
		String		dimage = "";
		int 		vis = 0;
		int			i = 0;
		// Dimage modes skip the visibility rules and always continue to the image update.
		if (!_node.get("style.dimage.mode").isEmpty()) {
			vis = 1;
			
		} else if (!f.isEmpty()) {
			String 	fv;
			// In sys_sync mode the values of field, field1, field2 and so on are joined. The first
			// value is always taken, and the chain stops at the first following field whose data
			// value is empty.
			if (visibile.get("field").equals("sys_sync")) {
				// 多个字段的值拼接后比较
				String 	ff = _node.get("field");
				String	vv = "";
				do {
					vv = vv + data.get(ff);
					i ++;
					ff = _node.get("field" + i);
				} while (!data.get(ff).isEmpty());
				fv = vv;	
			} else {
				fv = data.get(f);
			}
			
			// In bool mode a positive integer becomes "1". Anything else, including unparsable
			// text, becomes "0".
			if (visibile.get("compare").equals("bool")) {
				int vvv = 0;
				try {
					vvv = Integer.parseInt(fv);
				} catch (Exception e) {
				} 
				if (vvv > 0)
					fv = "1";
				else
					fv = "0";
			}
			
			if (fv.isEmpty()) {
				if (!visibile.get("empty").isEmpty())
					fv = "empty";
				else
					fv = "default";
			}

			String	v = visibile.get(fv);
			if (v.isEmpty())
    			v = visibile.get("default");

			if (v.equals("1") || v.equalsIgnoreCase("true")) {
    			if (_view.getVisibility() != View.VISIBLE)
    				_view.setVisibility(View.VISIBLE);
    			vis = 1;

			} else {
				if (_view.getVisibility() != View.GONE)
    				_view.setVisibility(View.GONE);
				vis = 0;
			}
		} else {
			// Without a field or a dimage mode the view is treated as hidden, so the image is left
			// untouched.
			vis = 0;
		}

		if (vis == 0)
			return true;
		
		TreeNode images = _node.node("image");
		String	ff = _node.get("field");
		i = 0;
		String	vv = "";
		// The joined value is rebuilt with the same chaining rule and serves as the key into the
		// image node.
		do {
			vv = vv + data.get(ff);
			i ++;
			ff = _node.get("field" + i);
		} while (!data.get(ff).isEmpty());
			
		// QR views keep their generated bitmap.
		if (_node.get("imie").equals("1")) {
			return true;
		}

		String		image;
		if (!_node.get("style.dimage.mode").isEmpty()) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				String 	dicon = data.get("dicon");
				if (dicon.isEmpty() || dicon.equals("0"))
					dicon = "9999";

				if (dicon.equals("0000")) 
					image = "images/transparent.png";
				else if (dicon.equals("9999"))
					image = Distribute.distribute() + "/logo.png";
				else
					image = _node.get("style.dimage.prefix") + dicon + ".png";
				
			} else if (_node.get("style.dimage.mode").equals("module")) {
				String term_info = data.get("term_info");
				if (term_info.length() > 1) {
					int term_type;
					// A 64-character term_info is Base64-decoded and its first byte read as
					// unsigned. For example, byte -1 becomes 255, giving the custom prefix plus
					// "0255.png".
					if (term_info.length() == 64) {
						byte[] bytes = Base64.decode(term_info, Base64.DEFAULT);
						term_type = bytes[0];
						if (term_type < 0) 
							term_type = 256 + term_type;
					
							image = _node.get("style.dimage.custom") + String.format("%04d", term_type) + ".png";
					} else {
						// Otherwise the first two characters are parsed as hex, for example "1A"
						// gives "0026". If parsing fails, the two raw characters are used.
						String term_ty = term_info.substring(0, 2);
						try {
							term_ty = String.format("%04d", Integer.parseInt((term_ty),16));
						} catch (Exception e) {	}	
						image = _node.get("style.dimage.custom") + term_ty + ".png";
					}
				} else {
					String module = data.get(_node.get("field"));
					if (module.isEmpty())
						module = "def";
					image = _node.get("style.dimage.prefix") + module + ".png";
				}
				
			} else if (_node.get("style.dimage.mode").equals("field")) {
				String module = data.get(_node.get("field"));
				if (module.isEmpty())
					module = "def";
				image = _node.get("style.dimage.prefix") + module + ".png";
				
			} else {
				TreeNode curdev = UtilsField.curdev();
				if (curdev != null)
					dimage = curdev.get("dicon");	
				if (dimage.isEmpty() || dimage.equals("0"))
					dimage = "9999";
				
				if (dimage.equals("0000")) 
					image = "images/transparent.png";
				else if (dimage.equals("9999"))
					image = Distribute.distribute() + "/logo.png";
				else
					image = _node.get("style.dimage.prefix") + dimage + ".png";
			}
		} else {
			if (_node.get("mode").equals("lohi")) {
				float 	fsome = _node.getFloat("level");
				float lohi = data.getFloat(_node.get("field"));
				// Example: level 20 and a field value of 15 picks "lo". A value of 20 or more
				// picks "hi". A missing entry falls back to "default".
				image = images.get((lohi < fsome) ? "lo" : "hi");
				if (image.isEmpty())
					image = images.get("default");
			} else {
				image = images.get((vv.isEmpty() ? "default" : vv));
				if (image.isEmpty())
					image = images.get("default");
			} 
		}
		
		if (!image.isEmpty()) {
			// The path is resolved through AssetsUtil first. The drawable is reloaded only when
			// the resolved path differs. An empty image clears the background.
			image = AssetsUtil.getImageFile(image);
			if (!image.equals(_simg)) {
				_simg = image;
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), image));
			}	
		} else 
			_view.setBackgroundResource(0);
		return true;
	}
		
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public boolean setField(TreeNode data) {
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void flashing(int loop, int delay) {
		// The first toggle happens at once. A visible view is hidden or switched to _sbg, and a
		// hidden view is shown. The runnable then continues every delay ms.
		if (_view.getVisibility() == View.VISIBLE) {
			if (_sbg.isEmpty()) 
				_view.setVisibility(View.GONE);
			else 
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _sbg));	
			ost = true;
		} else {
			_view.setVisibility(View.VISIBLE);
			ost = false;
		}
			
		_loop = loop;
		_delay = delay;
		hCall.postDelayed(runnable, delay);
	}
	
	Runnable runnable		= new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Each tick decrements _loop. An odd remainder shows the alternate state and an even
			// one the normal state. When the count reaches 0 or below, visibility is set from ost.
			_loop --;
			
			if (_sbg.isEmpty()) {
				if (_loop % 2 > 0)
					_view.setVisibility(View.GONE);
				else
					_view.setVisibility(View.VISIBLE);
			
			} else {
				if (_loop % 2 > 0)
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _sbg));	
				else
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _simg));	
			}

			if (_loop > 0) {
				hCall.postDelayed(runnable, _delay);
			} else {
		    	if (ost)
		    		_view.setVisibility(View.VISIBLE);
		    	else
		    		_view.setVisibility(View.GONE);
			}
		}
	};

	public class LoadImage extends Thread {
		public static final int SUCCESS = 200;
		public static final int ERROR = 404;
		private Handler handler;
		private String httpUrl;
		private int mWhat;
		private String result = "";

		public LoadImage(String httpUrl) {
			this.httpUrl = httpUrl;
		}

		@Override
		public void run() {
			final Bitmap bmp;
			try {
				// The stream is opened and decoded on this worker thread, and only the view update
				// is posted to the top activity's UI thread. Any exception is printed and the
				// image is left unchanged.
				URL picUrl = new URL(this.httpUrl);
				bmp = BitmapFactory.decodeStream(picUrl.openStream());
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_view.setImageBitmap(bmp);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
