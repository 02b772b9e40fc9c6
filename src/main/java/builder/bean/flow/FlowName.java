/*
 * Bmob row defining a flow; type and status are primitive ints, reading 0 when unset.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;

public class FlowName extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String name;
    public String description;
    public int type;
    public int status;
}
