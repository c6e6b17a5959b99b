/*
 * Callback pair: a status report with what, code and data, and a completion with a code and data.
 */
package com.valteza.interfaces;

public interface OnFileDownStatusListener {
	/**
	 * 返回状态信息
	 * */
	public void resultStatus(int what, int code, Object data);
	//完成事件
	public void complete(int c, Object data);
}
