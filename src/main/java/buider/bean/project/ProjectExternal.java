/*
 * Bmob row for an external contact on a project, with a pointer to a ProjectUnit and also a plain
 * unitname string.
 */
package buider.bean.project;

import cn.bmob.v3.BmobObject;

public class ProjectExternal extends BmobObject {

    private static final long serialVersionUID = 1L;
    public String name;
    public ProjectUnit projectUnit;
    public Project project;
    public String email;
    public String tel;
    public String unitname;
}
