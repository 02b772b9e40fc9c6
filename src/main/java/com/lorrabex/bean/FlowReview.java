/*
 * Serializable holder of one review on a flow, tying node and flow record ids to reviewer details
 * and integer type and flag fields.
 */
package com.lorrabex.bean;

import java.io.Serializable;

/**
 * @description 流程评审意见
 */
public class FlowReview implements Serializable{
	private static final long serialVersionUID = 1L;
	public int type;
	public String nodeRecId;
	public String flowRecId;
	public String name;				//上级领导姓名
	public String remark;
	public String time;
	public String prevFace;			//上级领导头像
	public String prevExecutor;		//上级领导ID
	public int isStartor;
	public int isFinal;
}
