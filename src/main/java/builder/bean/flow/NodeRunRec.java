/*
 * Bmob row for one node's run within a FlowRunRec; prevRunRec points to another NodeRunRec, so
 * runs chain backward step by step.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;

import com.lorrabex.bean.User;

public class NodeRunRec extends BmobObject {
    private static final long serialVersionUID = 1L;

    public FlowName flow;
    public FlowRunRec flowRunRec;
    public FlowNode node;
    public NodeRunRec prevRunRec;
    public User prevExecutor;
    public User startor;
    public User reviewer;
    public int status;
    public String remark;
}
