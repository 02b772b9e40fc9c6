/*
 * Bmob row filing a material record on a project on a date. It points to one row at each level of
 * the roll, category and file-name chain, held here in fields named roll, categoryName and File.
 * Attachments are held both as a relation and as a list of strings.
 */
package builder.bean.daily;

import buider.bean.project.MaterialCategory;
import buider.bean.project.MaterialFileName;
import buider.bean.project.MaterialRoll;
import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

import java.util.ArrayList;

public class Material extends BmobObject {
    private static final long serialVersionUID = 1L;

    public User user;
    public Project project;
    public MaterialRoll roll;
    public MaterialCategory categoryName;
    public MaterialFileName File;
    public String filenumber;
    public BmobDate date;
    public String remark;
    public String title;
    public ArrayList<String> files;
    public BmobRelation attachment;
}
