// Stand-in for com.h.y.tool.Aid_Imageprocessing of the iApp runtime library (not to be had here): only the members the tree calls.
package com.h.y.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Aid_Imageprocessing {

	/**
	 * 读取 assets 内的图片, 失败返回 null
	 */
	public static Bitmap getAssetsBitmap(Context c, String path) {
		try (InputStream in = c.getAssets().open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 读取文件路径上的图片, 失败返回 null
	 */
	public static Bitmap getSdBitmapG(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
