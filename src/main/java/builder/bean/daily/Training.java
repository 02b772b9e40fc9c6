package builder.bean.daily;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class Training extends BmobObject {
    private static final long serialVersionUID = 1L;

    /**
     * type is an Integer, so an update leaving it unset keeps it; attendee is a relation.
     */
    public Integer type;
    public User user;
    public Project project;
    public BmobDate date;
    public String place;
    public String content;

    public ArrayList<String> files;
    public BmobRelation attachment;
    public BmobRelation attendee;
}
