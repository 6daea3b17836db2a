package com.lorririo.sjd.integral;

/**
 * JS回调接口
 *
 */
public interface JsCall {
	
	/**
	 * JS回调方法
	 * @param parameters 参数
	 */
	void callBack(String parameters);
	
	/**
	 * 弹窗
	 */
	void alert(String al);

}
