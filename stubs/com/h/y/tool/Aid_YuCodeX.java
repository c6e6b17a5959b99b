// Stand-in for com.h.y.tool.Aid_YuCodeX, the iApp script engine of the iApp runtime library (not to be had here, not rebuilt):
// takes the script code handed to it and runs nothing.
package com.h.y.tool;

public class Aid_YuCodeX {

	/**
	 * 执行 iApp 代码 (引擎不在此处, 不执行)
	 */
	public void YuGoX(String code) {
	}
}
