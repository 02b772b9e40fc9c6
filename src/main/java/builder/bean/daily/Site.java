/*
 * Bmob row for a site record on a project, carrying three separate dates: date, startDate and
 * endDate. supervisor and attachment are relations, so each can link many rows, while files is a
 * list of strings.
 */
package builder.bean.daily;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class Site extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public BmobRelation supervisor;
    public BmobDate date;
    public BmobDate startDate;
    public BmobDate endDate;
    public String position;
    public String remark;

    public BmobRelation attachment;
    public ArrayList<String> files;
}
