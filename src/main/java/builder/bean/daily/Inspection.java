/*
 * Bmob row for one inspection by a user on a project on a date, with position, question and
 * solution as text. Attachments are kept two ways: attachment is a relation that can link many
 * rows, and files is a plain list of strings.
 */
package builder.bean.daily;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class Inspection extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public BmobDate date;
    public String position;
    public String question;
    public String solution;

    public BmobRelation attachment;
    public ArrayList<String> files;
}
