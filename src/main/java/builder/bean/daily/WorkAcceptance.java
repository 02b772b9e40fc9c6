/*
 * Bmob row for one work acceptance on a project on a date. Its category and filename point to
 * WorkAcceptanceCategory and WorkAcceptanceFile rows rather than holding text. acceptor is a
 * relation, so several acceptors can be linked to one record. Attachments are kept both as the
 * attachment relation and as the files list of strings.
 */
package builder.bean.daily;

import buider.bean.project.Project;
import buider.bean.project.WorkAcceptanceCategory;
import buider.bean.project.WorkAcceptanceFile;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class WorkAcceptance extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    /**
     * 验收部位
     */
    public String part;
    public WorkAcceptanceCategory category;
    public WorkAcceptanceFile filename;
    public BmobDate date;
    /**
     * 验收人
     */
    public BmobRelation acceptor;
    public String conclusion;

    public ArrayList<String> files;

    public BmobRelation attachment;
}
