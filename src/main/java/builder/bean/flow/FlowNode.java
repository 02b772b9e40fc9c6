/*
 * Bmob row for one node in a FlowName flow; nextIds is kept as one String.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;

public class FlowNode extends BmobObject {
    private static final long serialVersionUID = 1L;

    public FlowName flow;
    public int type;
    public String name;
    public String description;
    public String nextIds;
}
