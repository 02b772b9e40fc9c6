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
     * type is a primitive int, so it always has a value, 0 if never set.
     */
    public int type;
    public User user;
    public Project project;
    public BmobDate time;
    public String subject;

    public BmobRelation attendee;
    public BmobRelation attachment;
    public ArrayList<String> files;
}
