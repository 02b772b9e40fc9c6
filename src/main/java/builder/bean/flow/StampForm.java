/*
 * Bmob row for a stamp form tied to a FlowRunRec; number, category and use are ints defaulting to
 * 0.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;

public class StampForm extends BmobObject {

    private static final long serialVersionUID = 1L;
    public int number;
    public int category;
    public int use;
    public String content;
    public FlowRunRec flowRec;
}
