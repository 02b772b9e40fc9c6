/*
 * Bmob row for a spot check on a project on a date. contractUnit is a pointer to a ProjectUnit
 * row, while superUnit is only plain text. The inspection item, result, situation and suggestion
 * are free text, and attachments are a relation.
 */
package builder.bean.daily;

import buider.bean.project.Project;
import buider.bean.project.ProjectUnit;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class SpotCheck extends BmobObject {

    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public ProjectUnit contractUnit;
    public String superUnit;
    public BmobDate date;
    public String inspectionItem;
    public String inspectionResult;
    public String situation;
    public String suggestion;

    public BmobRelation attachment;
}
