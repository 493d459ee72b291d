/*
 * Loads images from the app's assets and turns them into Bitmaps or Drawables, resizing or
 * rotating them on request. Three static TreeMaps act as caches shared by every caller: _draw
 * holds Drawables keyed by resolved path or by car color, _bitmap holds unscaled Bitmaps keyed by
 * asset path, and _maps holds scaled map markers. An asset name is resolved through the app
 * config, where a "fileload." entry for the name's prefix can redirect it to a versioned config
 * path or to a per-device skin. Each load opens the asset with the application context's
 * AssetManager and decodes it with BitmapFactory. Several loaders fall back to
 * images/transparent.png when the name is empty or the file cannot be read.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mivenex.export.UtilsVar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class AssetsUtil {
	/**
	 * Default marker width in dp, used when the map size config reads as zero.
	 */
	static final int width_def = 20;
	static final int map_sacl = 10;
	/**
	 * Drawable cache shared by getIconCar and both Drawable loaders; its keys mix "car_<color>"
	 * entries with file paths.
	 */
	static public Map<String, Drawable> _draw = new TreeMap<String, Drawable>();
	/**
	 * Bitmaps at natural size from getImageFromAssetsFile, keyed by the asset path after an empty
	 * name is replaced.
	 */
	static public Map<String, Bitmap> _bitmap = new TreeMap<String, Bitmap>();
	/**
	 * Scaled map markers keyed "history", "map_<color>" or "trip_<type>"; clear() leaves this map
	 * untouched.
	 */
	static public Map<String, Bitmap> _maps = new TreeMap<String, Bitmap>();

	/**
	 * Callers that keep a returned Drawable or Bitmap still hold it after this; only later loads
	 * go back to the assets.
	 */
	static public void clear() {
		_draw.clear();
		_bitmap.clear();
	}

	/**
	 * 获取历史轨迹标记图形
	 *
	 * @return
	 */
	static public Bitmap getMapHistory() {
		Context context = MyApplication.getInstance();
		String file = UtilsApp.gsAppCfg().get("widget.map.config.trip.image");
		int wc = UtilsApp.gsAppCfg().getInt("widget.map.config.size.width");
		int hc = UtilsApp.gsAppCfg().getInt("widget.map.config.size.height");
		Bitmap zoom = _maps.get("history");
		if (zoom != null)
			return zoom;

		int w = 0, h = 0;
		// A zero width or height config falls back to width_def dp. The height config is only
		// tested and never used, since height always follows width at 128/58. Example: a width
		// that converts to 40 px gives h = 40*128/58 = 88 after integer division.
		if (wc == 0 || hc == 0) {
			w = DensityUtil.dip2px(context, width_def);
			h = w * 128 / 58;
		} else {
			w = DensityUtil.dip2px(context, wc);
			h = w * 128 / 58;
		}

		AssetManager assetMgr = context.getResources().getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		// A failed open or decode leaves bitmap null, scaleBitmap passes that through as null,
		// nothing is cached, and the next call tries again.
		try {
			is = assetMgr.open(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}

		// 按尺寸进行缩放
		zoom = scaleBitmap(bitmap, w, h);
		if (zoom != null)
			_maps.put("history", zoom);
		return zoom;
	}

	/**
	 * 获取智能车地图标记图形
	 *
	 * @param cur
	 * @return
	 */
	static public Bitmap getMapTrack(TreeNode cur) {
		Context context = MyApplication.getInstance();
		// The vehicle color from the node picks both the asset's config key and the cache key, so
		// each color gets its own scaled marker.
		String color = UtilsField.getVeclColor(cur);
		String file = UtilsApp.gsAppCfg().get("widget.map.config.car." + color);
		int wc = UtilsApp.gsAppCfg().getInt("widget.map.config.size.width");
		int hc = UtilsApp.gsAppCfg().getInt("widget.map.config.size.height");

		String mapname = "map_" + color;
		Bitmap zoom = _maps.get(mapname);
		if (zoom != null)
			return zoom;

		int w = 0, h = 0;
		// Same sizing as getMapHistory.
		if (wc == 0 || hc == 0) {
			w = DensityUtil.dip2px(context, width_def);
			h = w * 128 / 58;
		} else {
			w = DensityUtil.dip2px(context, wc);
			h = w * 128 / 58;
		}

		AssetManager assetMgr = context.getResources().getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = assetMgr.open(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}

		// 按尺寸进行缩放
		zoom = scaleBitmap(bitmap, w, h);
		if (zoom != null)
			_maps.put(mapname, zoom);
		return zoom;
	}

	/**
	 * 获取行程地图标记图形
	 *
	 * @param type
	 * @return
	 */
	static public Bitmap getMapTrip(String type) {
		Context context = MyApplication.getInstance();
		String file = UtilsApp.gsAppCfg().get("widget.map.config.trip." + type);
		int wc = UtilsApp.gsAppCfg().getInt("widget.map.config.size.width");

		String mapname = "trip_" + type;
		Bitmap zoom = _maps.get(mapname);
		if (zoom != null)
			return zoom;

		int d = 0;
		// Trip markers are square: width_def dp when no width is configured, otherwise 1.5 times
		// the configured width. Example: a width converting to 30 px gives d = 45.
		if (wc == 0) {
			d = DensityUtil.dip2px(context, width_def);
		} else {
			d = (int) (DensityUtil.dip2px(context, wc) * 1.5f);
		}

		AssetManager assetMgr = context.getResources().getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = assetMgr.open(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}

		// 按尺寸进行缩放
		zoom = scaleBitmap(bitmap, d, d);
		if (zoom != null)
			_maps.put(mapname, zoom);
		return zoom;
	}

	/**
	 * 获取智能车图标
	 *
	 * @param cur
	 * @return
	 */
	static public Drawable getIconCar(TreeNode cur) {
		Context context = MyApplication.getInstance();
		String color = UtilsField.getVeclColor(cur);
		String file = UtilsApp.gsAppCfg().get("widget.root.caricon." + color);

		String mapname = "car_" + color;
		// Cached under "car_<color>" in the shared Drawable cache, at the asset's own size.
		Drawable drawable = _draw.get(mapname);
		if (drawable != null)
			return drawable;

		AssetManager assetMgr = context.getResources().getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = assetMgr.open(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}

		// Only a decoded bitmap is cached, so a missing file returns null now and is tried again
		// on the next call.
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
			// 添加入缓存
			_draw.put(mapname, drawable);
		}
		return drawable;
	}

	/**
	 * Returns the asset stream still open, for the caller to read and close; returns null when the
	 * open fails or available() reports no bytes.
	 */
	static public InputStream getFile(Context context, String file) {
		AssetManager assetMgr = context.getResources().getAssets();

		// 文件为空直接返回透明图片
		if (file.isEmpty()) {
			file = ("images/transparent.png");
		}

		InputStream is = null;
		try {
			is = assetMgr.open(file);
			if (is.available() > 0) {
				return is;
			}
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The context argument is replaced by the application instance. Cache hits return the same
	 * Bitmap instance to every caller.
	 */
	static public Bitmap getImageFromAssetsFile(Context context, String file) {
		// 使用全局的context
		context = MyApplication.getInstance();

		// 文件为空直接返回透明图片
		if (file.isEmpty()) {
			file = ("images/transparent.png");
		}

		Bitmap image = _bitmap.get(file);
		if (image != null)
			return image;

		AssetManager assetMgr = context.getResources().getAssets();

		InputStream is = null;
		try {
			is = assetMgr.open(file);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}
		// 添加入缓存
		_bitmap.put(file, image);
		return image;
	}

	/**
	 * Same as getImageFromAssetsFile but without the cache: each call decodes a fresh Bitmap, or
	 * returns null on failure.
	 */
	static public Bitmap getImageOriFromAssetsFile(Context context, String file) {
		context = MyApplication.getInstance();

		// 文件为空直接返回透明图片
		if (file.isEmpty()) {
			file = ("images/transparent.png");
		}

		AssetManager assetMgr = context.getResources().getAssets();
		Bitmap image = null;
		InputStream is = null;
		try {
			is = assetMgr.open(file);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}
		return image;
	}

	// 获取指定尺寸的图像
	static public Bitmap getImageFromAssets(Context context, String file, int width, int height) {
		// Decodes without caching and scales to exactly width by height, ignoring aspect ratio;
		// scaleBitmap recycles the decoded original.
		context = MyApplication.getInstance();

		// 文件为空直接返回透明图片
		if (file.isEmpty()) {
			file = ("images/transparent.png");
		}

		AssetManager assetMgr = context.getResources().getAssets();
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = assetMgr.open(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}

		// 按尺寸进行缩放
		return scaleBitmap(bitmap, width, height);
	}

	// 从logo key获取对应的Drawable
	static public Drawable getImageDrawableFromAssetsFile(Context context, TreeNode cfg) {
		MyApplication cxt = MyApplication.getInstance();

		// The value under the empty key is taken as an image name. Failing that, a non-empty
		// layer.mode builds a Drawable from the "layer" sub-node. With neither, null is returned.
		if (!cfg.get("").isEmpty())
			return getImageDrawableFromAssetsFile(cxt, cfg.get(""));
		else if (!cfg.get("layer.mode").isEmpty())
			return DensityUtil.getLayer(cfg.node("layer"));
		else
			return null;
	}

	// 从key获取对应的Drawable
	static public Drawable getImageDrawableFromAssetsFile(Context context, String name) {
		MyApplication cxt = MyApplication.getInstance();

		// 尝试使用统一名称
		String file = "";
		try {
			// The name is resolved through the fileload config first, so the cache key is the
			// resolved path rather than the name that was asked for.
			file = getImageFile(name);
			// An empty name recurses once with the placeholder path, which getImageFile resolves
			// again.
			if (name.isEmpty()) {
				return getImageDrawableFromAssetsFile(cxt, "images/transparent.png");
			}

			Drawable drawable = _draw.get(file);
			if (drawable != null)
				return drawable;

			AssetManager assetMgr = cxt.getResources().getAssets();
			Bitmap bitmap = null;
			try {
				InputStream is = assetMgr.open(file);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				Log.e("lzhAssetsUtil", file);
				e.printStackTrace();

				// 如果读取的文件不存在时，采用透明图片代替
				try {
					bitmap = BitmapFactory.decodeStream(assetMgr.open("images/transparent.png"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// 转为Drawable
			drawable = new BitmapDrawable(bitmap);
			// 添加入缓存
			_draw.put(file, drawable);
			// For a missing file the placeholder is cached under the requested path, so later
			// calls get the placeholder without retrying the file until clear() runs.
			return drawable;
		} catch (OutOfMemoryError e) {
			// If memory runs out while decoding, the method ends up returning the placeholder
			// Drawable through a recursive call.
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}
		return getImageDrawableFromAssetsFile(cxt, "images/transparent.png");
	}

	/**
	 * 从名称获取实际的对应的文件名称
	 *
	 * @param name
	 * @return
	 */
	static public String getImageFile(String name) {
		// An empty name is returned unchanged.
		if (!name.isEmpty()) {
			// 先尝试获取前缀
			String sub = name;
			// The part before the first dot selects the config entry, e.g. "logo.png" looks up
			// "fileload.logo".
			int idx = name.indexOf('.');
			if (idx != -1) {
				sub = name.substring(0, idx);
			}
			if (UtilsVar.hasCfg()) {
				String _path = UtilsApp.gsAppCfg().get("fileload." + sub);
				if (!_path.isEmpty()) {
					// The entry's first character picks the rule. '#' keeps the name but prefixes
					// the versioned config path. '@' replaces the name with that path plus the
					// rest of the entry, so "@img/x.png" gives getPath(cfgVer()) + "img/x.png".
					// '$' defers to the device skin. Any other entry leaves the name as it is.
					if (_path.charAt(0) == '#')// 动态图片扩展名称
					{
						name = UtilsFile.getPath(UtilsVar.cfgVer()) + name;
					} else if (_path.charAt(0) == '@')// 线路重定义前缀
					{
						name = UtilsFile.getPath(UtilsVar.cfgVer()) + _path.substring(1);
					} else if (_path.charAt(0) == '$')// 皮肤文件
					{
						name = getSkinPath(sub, name);
					}
				}
			} else {
				// Without a loaded config only skin redirection applies.
				String _path = UtilsApp.gsAppCfg.get("fileload." + sub);
				if (!_path.isEmpty()) {
					if (_path.charAt(0) == '$')// 皮肤文件
					{
						name = getSkinPath(sub, name);
					}
				}
			}
		}
		return name;
	}

	// 获取皮肤文件
	private static String getSkinPath(String sub, String name) {
		// With no current device the name itself is used as the path.
		TreeNode curdev = UtilsField.curdev();
		TreeNode skins = UtilsApp.gsAppCfg.node("fileload.skin");
		String _path = name;
		if (curdev != null) {
			String skin = curdev.get("skin");
			// An empty or unknown skin falls back to "def"; if the skin table has no "def" either,
			// the name is kept.
			if (skin.isEmpty())
				skin = "def";
			if (!skins.has(skin) && !skin.equals("def"))
				skin = "def";
			if (skins.has(skin)) {
				// The skin's entry for the prefix replaces the whole name. An empty entry returns
				// the name untouched and skips the '@' expansion below.
				_path = skins.node(skin).get(sub);
				if (_path.isEmpty())
					return name;
			}
		}
		// A resolved path starting with '@' is expanded against the versioned config path, as in
		// getImageFile.
		if (!_path.isEmpty() && _path.charAt(0) == '@')// 线路重定义前缀
		{
			_path = UtilsFile.getPath(UtilsVar.cfgVer()) + _path.substring(1);
		}
		return _path;
	}

	/**
	 * Unlike getImageDrawableFromAssetsFile, the name is not resolved through the fileload config,
	 * and the cache is checked before anything else.
	 */
	static public Drawable getImageDrawableFromFile(Context context, String file) {
		Drawable drawable = _draw.get(file);
		if (drawable != null)
			return drawable;

		// 使用全局的context
		context = MyApplication.getInstance();

		try {
			Bitmap bitmap = null;
			// An empty name returns null and caches nothing.
			if (file.isEmpty()) {
				return null;
			} else if (file.charAt(0) == '@') {
				int id = ResUtil.getDraw(file);
				if (id > 0)
					drawable = context.getResources().getDrawable(id);
			}
			if (drawable == null) {
				AssetManager assetMgr = context.getResources().getAssets();
				try {
					InputStream is = assetMgr.open(file);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					Log.e("lzhAssetsUtil", file);
					e.printStackTrace();

					try {
						// 如果读取的文件不存在时，采用透明图片代替
						bitmap = BitmapFactory.decodeStream(assetMgr.open("images/transparent.png"));
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			// 转为Drawable
			if (drawable == null)
				drawable = new BitmapDrawable(bitmap);
			// 添加入缓存
			_draw.put(file, drawable);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError nothing is cached, and the result is whatever drawable had been
			// built, possibly null.
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 获取给定文件的图像并进行旋转
	 *
	 * @param context
	 * @param file
	 * @param degrees
	 * @return
	 */
	static public Bitmap getRotateBitmap(Context context, String file, int degrees) {
		AssetManager assetMgr = MyApplication.getInstance().getResources().getAssets();

		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = assetMgr.open(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("lzhAssetsUtil", file);
			e.printStackTrace();
		}
		// A missing or undecodable asset returns null before any rotation.
		if (bitmap == null)
			return bitmap;

		// 转换
		return rotateBitmap(bitmap, degrees);
	}

	// 旋转图片
	static public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// Zero degrees or a null bitmap returns the input unchanged.
		if (degrees == 0 || bitmap == null) {

		} else {
			Matrix matrix = new Matrix();
			// Rotation pivots on the center, and createBitmap sizes the result to the rotated
			// bounds, so a 90-degree turn of a 40x20 image yields 20x40.
			matrix.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (bitmap != null) {
				// The source is recycled, so callers must not draw the Bitmap they passed in after
				// a non-zero rotation.
				bitmap.recycle();
			}
			return result;
		}
		return bitmap;
	}

	/**
	 * 最小化图片
	 *
	 * @param bitmap
	 * @param w
	 * @param h
	 * @return
	 */
	static private Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		// Null input returns null, which the map loaders rely on to skip caching.
		if (bitmap == null)
			return null;
		// bitHight holds the source width and bitWidth the source height, so each target side is
		// divided by its matching source side. Example: a 58x128 image scaled to 40x88 uses
		// factors 40/58 and 88/128.
		int bitWidth = bitmap.getHeight();
		int bitHight = bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(((float) w / (float) bitHight), ((float) h / (float) bitWidth));
		Bitmap zoom = Bitmap.createBitmap(bitmap, 0, 0, bitHight, bitWidth, matrix, false);
		// The source is recycled after scaling, so only the returned Bitmap can be used.
		if (!bitmap.isRecycled())
			bitmap.recycle();

		return zoom;
	}
}
