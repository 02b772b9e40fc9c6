/*
 * Serializable holder of one flow application, with its record id, current executor and integer
 * status.
 */
package com.lorrabex.bean;

import java.io.Serializable;

/**
 * @description 流程申请信息
 */
public class FlowApply implements Serializable{
	private static final long serialVersionUID = 1L;
	public String flowRecId;
	public String time;
	public String name;			//申请的流程
	public String remark;
	public String curExecutor;
	public String curExecutorId;
	public int status;			//状态
}
