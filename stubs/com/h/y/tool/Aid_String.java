// Stand-in for com.h.y.tool.Aid_String of the iApp runtime library (not to be had here): only the members the tree calls.
package com.h.y.tool;

public class Aid_String {

	/**
	 * http:// 或 https:// 开头的地址
	 */
	public static boolean isHttpUri(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	/**
	 * 数值是否为整数(无小数部分, 且在 long 范围内)
	 */
	public static boolean isInteger(double d) {
		return d == (long) d;
	}
}
