/*
 * Bmob row for a sample on a project on a date, pointing to its SampleFile name. quantity and pass
 * are nullable Integers, so either may be absent; unit is free text.
 */
package builder.bean.daily;

import buider.bean.project.Project;
import buider.bean.project.SampleFile;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class Sample extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public BmobDate date;
    public SampleFile filename;
    public Integer quantity;
    public String unit;
    public Integer pass;

    public BmobRelation attachment;
}
