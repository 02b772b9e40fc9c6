/*
 * Bmob row for a leave request; category and days are nullable Integers, and date is a single
 * BmobDate.
 */
package builder.bean.flow;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

public class LeaveForm extends BmobObject {

    private static final long serialVersionUID = 1L;

    public Integer category;
    /**
     * 请假天数
     */
    public Integer days;
    public String reason;
    public String handover;
    public BmobDate date;
}
