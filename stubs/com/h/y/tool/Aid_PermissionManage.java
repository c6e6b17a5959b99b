// Stand-in for com.h.y.tool.Aid_PermissionManage of the iApp runtime library (not to be had here): only the members the tree calls.
package com.h.y.tool;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class Aid_PermissionManage {

	/**
	 * 网址或文件路径转为 Uri
	 */
	public static Uri getUri(Context c, String path) {
		if (Aid_String.isHttpUri(path.toLowerCase())) {
			return Uri.parse(path);
		}
		return Uri.fromFile(new File(path));
	}
}
