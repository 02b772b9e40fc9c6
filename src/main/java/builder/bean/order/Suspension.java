/*
 * A Bmob record with a date, a number, the affected part as text, a ProjectUnit, the stop date and
 * attachments kept as a relation.
 */
package builder.bean.order;

import buider.bean.project.ProjectUnit;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

public class Suspension extends BmobObject {
    private static final long serialVersionUID = 1L;

    public BmobDate date;
    public String number;
    public String part;
    public ProjectUnit unit;
    public BmobDate stopDate;
    public BmobRelation attachment;
}
