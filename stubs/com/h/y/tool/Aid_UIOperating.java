// Stand-in for com.h.y.tool.Aid_UIOperating of the iApp runtime library (not to be had here): only the members the tree calls.
package com.h.y.tool;

import android.content.Context;

public class Aid_UIOperating {

	/**
	 * 应用的 targetSdkVersion
	 */
	public static int getTargetSdkVersion(Context c) {
		return c.getApplicationInfo().targetSdkVersion;
	}
}
