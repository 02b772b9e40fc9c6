/*
 * A Bmob record with text content, high and low temperatures as Float wrappers, which stay null
 * until set, morning and afternoon climate strings, the User, the Project and attachments.
 */
package builder.bean.process;

import buider.bean.project.Project;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;

public class Process extends BmobObject {
    private static final long serialVersionUID = 1L;

    public String content;
    public Float highTemperature;
    public Float lowTemperature;
    public String amClimate;
    public String pmClimate;
    public User user;
    public Project project;
    public BmobRelation attachment;
}
