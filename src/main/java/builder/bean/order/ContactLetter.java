/*
 * A Bmob record for a contact letter: a date, a number string, a ProjectUnit, the letter's text,
 * and attachments held as a relation.
 */
package builder.bean.order;

import buider.bean.project.ProjectUnit;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

public class ContactLetter extends BmobObject {
    private static final long serialVersionUID = 1L;

    public BmobDate date;
    public String number;
    public ProjectUnit unit;
    public String content;
    public BmobRelation attachment;
}
