/*
 * Bmob row for a leader examination on a project on a date, with unit, duty, checker and content
 * as text. It holds two relations, attachment and accompany, each able to link many rows, beside a
 * plain list of file strings.
 */
package builder.bean.daily;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class LeaderExamination extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public BmobDate date;
    public String unit;
    public String duty;
    public String checker;
    public String content;

    public BmobRelation attachment;
    public BmobRelation accompany;
    public ArrayList<String> files;
}
