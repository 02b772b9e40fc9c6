package com.lorrabex.bean;

/**
 * @description 出差申请表
 */
public class BusinessTripForm{
	public String destination;	//出差地点
	/**
	 * Dates are plain strings, and no format is checked here.
	 */
	public String startDate;	//开始时间
	public String endDate;	//结束时间
	public String remark;	//申请事由
}
