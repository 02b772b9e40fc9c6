/*
 * A Bmob record with a date, matter and content text, an audit status, the User and Project it
 * belongs to, and attachments held as a relation.
 */
package builder.bean.report;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class ImportantReport extends BmobObject {
    private static final long serialVersionUID = 1L;

    public BmobDate date;
    public String matter;
    public String content;
    /**
     * status 0 means not yet audited.
     */
    public Integer status;
    public User user;
    public Project project;
    public BmobRelation attachment;
}
