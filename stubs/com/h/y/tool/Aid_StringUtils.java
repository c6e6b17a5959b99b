// Stand-in for com.h.y.tool.Aid_StringUtils of the iApp runtime library (not to be had here): only the members the tree calls.
package com.h.y.tool;

import java.util.ArrayList;

public class Aid_StringUtils {

	/**
	 * 按字符分割, 空段保留
	 */
	public static String[] split(String s, char c) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
}
