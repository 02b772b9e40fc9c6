package builder.bean.daily;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class Meeting extends BmobObject {
    private static final long serialVersionUID = 1L;

    /**
     * type is an Integer, so an update leaving it unset keeps it.
     */
    public Integer type;
    public User user;
    public Project project;
    public BmobDate time;
    public String subject;

    public BmobRelation attendee;
    public BmobRelation attachment;
    public ArrayList<String> files;
}
