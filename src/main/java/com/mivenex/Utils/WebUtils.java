/*
 * Downloads an image from a URL, saves it as a JPEG in a folder under external storage, asks the
 * media scanner to index it, and reports success or failure with a toast. Toasts and the broadcast
 * go through the main activity's runOnUiThread, so the download and save can run on a background
 * thread.
 */
package com.mivenex.Utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class WebUtils {

	/**
	 * 通过URL转换成BITMAP并存到相册
	 *
	 * @param url 图片的URL
	 */
	public static void url2bitmap(String url){
		String path = url;
		Bitmap bitmap = null;
		try {
			// The network read happens on the calling thread. A non-HTTP URL fails the cast and
			// lands in the catch, which shows the failure toast.
			URLConnection conn = new URL(path).openConnection();
			int length = ((HttpURLConnection) conn).getContentLength();
			conn.connect();
			InputStream is = conn.getInputStream();
			// 未知长度时使用默认缓冲大小
			BufferedInputStream bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
			// A stream that does not decode to a bitmap is skipped without a toast.
			if (bitmap != null) {
				save2Album(bitmap, url);
			}
		} catch (Exception e) {
			ConfigActivity._mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ConfigActivity._mainActivity, "保存失败", Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}

	}

	/**
	 * 保存图片至相册
	 */
	public static void save2Album(Bitmap bitmap, String str) {
		File dir = new File(Environment.getExternalStorageDirectory(), "相册名称");
		if (!dir.exists()) {
			dir.mkdir();
		}
		// The file name is the last path segment of the URL, so any query text stays in the name,
		// and an existing file with that name is overwritten.
		String[] split = str.split("/");
		String fileName = split[split.length - 1];
		final File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Always written as JPEG at quality 100, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			onSaveSuccess(file);
		} catch (IOException e) {
			ConfigActivity._mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ConfigActivity._mainActivity, "保存失败", Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * 保存成功后提示用户保存成功，并把图片文件加入到系统数据库中
	 *
	 * @param file
	 */
	public static void onSaveSuccess(final File file) {
		ConfigActivity._mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConfigActivity._mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				Toast.makeText(ConfigActivity._mainActivity, "保存成功", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
