// Stand-in for com.h.y.tool.Aid_Diskoperation of the iApp runtime library (not to be had here): only the members the tree calls.
package com.h.y.tool;

import android.content.Context;
import android.os.Environment;

public class Aid_Diskoperation {

	/**
	 * iApp 路径写法转为实际路径: "@x" 为 assets 内的 x, "%x" 为存储卡上的 x, "$x" 为应用私有目录内的 x,
	 * 其他原样返回
	 */
	public static String getPath(Context c, String path) {
		if (path == null || path.length() == 0) return path;
		String rest = path.substring(1);
		while (rest.startsWith("/")) rest = rest.substring(1);
		switch (path.charAt(0)) {
			case '@':
				return rest;
			case '%':
				return Environment.getExternalStorageDirectory().getPath() + "/" + rest;
			case '$':
				return c.getFilesDir().getPath() + "/" + rest;
			default:
				return path;
		}
	}
}
