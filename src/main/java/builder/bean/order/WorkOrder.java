package builder.bean.order;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;

import com.lorrabex.bean.User;

public class WorkOrder extends BmobObject {
    private static final long serialVersionUID = 1L;

    /**
     * type is 1 safety notice, 2 quality notice, 3 contact letter, 4 suspension, 5 supervision
     * report. Wrapper types throughout, because an update sends a fresh object with one field.
     */
    public Integer type;
    public String content;
    public BmobDate date;
    public User user;
    /**
     * recId is the objectId of the order's own record in the table its type names.
     */
    public String recId;
    /**
     * status 0 means not yet audited.
     */
    public Integer status;
    public Boolean rectificationState;
    public Project project;
}
