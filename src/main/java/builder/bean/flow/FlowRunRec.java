/*
 * Bmob row for one run of a flow, pointing to its FlowName, the starting user and the current
 * executor, with an int status and a remark.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class FlowRunRec extends BmobObject {
    private static final long serialVersionUID = 1L;

    public FlowName flow;
    public User startor;
    public User curExecutor;
    public int status;
    public BmobRelation cc;
    public String remark;
}
