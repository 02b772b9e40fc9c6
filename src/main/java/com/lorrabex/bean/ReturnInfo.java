package com.lorrabex.bean;

/**
 * @description 返回信息
 */
public class ReturnInfo {
	/**
	 * When parsed with Gson, field names must match the JSON keys exactly.
	 */
	public boolean isError;	//服务器端返回结果,值为true时表示请求错误;
	public String error;		//返回信息
}
