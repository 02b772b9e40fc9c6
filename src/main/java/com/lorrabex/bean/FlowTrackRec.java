package com.lorrabex.bean;

/**
 * @description 流程跟踪记录
 */
public class FlowTrackRec {
	/**
	 * Unlike FlowApply and FlowReview, this is not Serializable.
	 */
	public String time;
	public String executor;	//审批人
	public String avatar;
	public int    status;		//状态
	public String node;			//节点名称
	public String remark;		//备注 审批人处理意见
}
