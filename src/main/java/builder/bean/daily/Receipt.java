/*
 * Bmob row for a receipt record on a project on a date, pointing to one ProjectUnit, with title,
 * number and remark text and a relation for attachments.
 */
package builder.bean.daily;

import buider.bean.project.Project;
import buider.bean.project.ProjectUnit;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class Receipt extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public ProjectUnit unit;
    public BmobDate date;
    public String title;
    public String number;
    public String remark;

    public BmobRelation attachment;
}
